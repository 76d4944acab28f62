package yo.lib.mp.model.yodata

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonHelper

/**
 * Float variant where NaN, not the error marker, means absent.
 */
open class YoNumber : YoDataEntity {
    var value = Float.NaN
        set(value) {
            field = value
            // Every assignment clears the error, so any code that sets error must do so after
            // assigning value.
            super.error = null
        }

    constructor()

    constructor(value: Float) {
        this.value = value
    }

    val isNan: Boolean get() = value.isNaN()

    fun setNumber(p: YoNumber) {
        value = p.value
        error = p.error
        source = p.source
    }

    fun set(p: YoNumber) {
        setNumber(p)
    }

    override fun isProvided(): Boolean {
        return !value.isNaN()
    }

    override fun clear() {
        value = Float.NaN
        unlimited = false
        // Must run after the value assignment, whose setter would otherwise wipe the "notProvided"
        // error.
        super.clear()
    }

    override fun reflectJson(json: JsonObject?) {
        super.reflectJson(json)
        if (json == null) {
            value = Float.NaN
            // Set again because assigning NaN above cleared the error that super.reflectJson
            // wrote.
            error = "notProvided"
            return
        }
        val s = JsonHelper.getString(json, "value")
        if (s == null) {
            value = Float.NaN
            error = "notProvided"
            return
        }
        try {
            value = s.toFloat()
        } catch (e: NumberFormatException) {
            // The setter clears the error, so an unparsable string leaves the entity with NaN and
            // error null.
            value = Float.NaN
        }
    }

    override fun fillMap(map: MutableMap<String, JsonElement>) {
        super.fillMap(map)
        JsonHelper.putFloat(map, "value", value)
    }

    /**
     * Changes this number value relative to the given source.
     * Actually acts like a weighted average where fraction is on source side.
     */
    open fun interpolate(n2: YoNumber, fraction: Float) {
        val h0 = value
        val h1 = n2.value
        if (h0.isNaN() || h1.isNaN()) return
        // Linear blend: 10 toward 20 at fraction 0.25 gives 12.5.
        value = h0 + fraction * (h1 - h0)
        error = null
    }

    override fun toString(): String {
        if (error == null) return "$value"
        return "$value, error  " + error
    }

    private var unlimited = false

    /** Marks the number as having no limit (unlimited visibility), held while value is NaN. */
    fun setUnlimited(value: Boolean) {
        unlimited = value
    }

    /** An unlimited number counts as a valid value. */
    fun validate() {
        if (unlimited) error = null
    }
}
