/*
 * Holds an integer together with the base error and source. It is read from a string "value" in
 * JSON and written back as an int only while isProvided holds.
 */
package yo.lib.mp.model.yodata

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonHelper

class YoInt : YoDataEntity() {
    @JvmField
    var value = 0

    fun getValue(): Int {
        return value
    }

    fun setValue(value: Int) {
        this.value = value
        // Setting a value marks it as present by clearing any error, including "notProvided".
        error = null
    }

    fun setNumber(p: YoInt) {
        value = p.getValue()
        error = p.error
        source = p.source
    }

    override fun clear() {
        value = 0
        super.clear()
    }

    override fun reflectJson(json: JsonObject?) {
        super.reflectJson(json)
        if (json == null) {
            value = 0
            return
        }
        val s = JsonHelper.getString(json, "value")
        if (s == null) {
            value = 0
            return
        }
        // Text that is not an integer, such as "12.5", yields 0, and error keeps whatever
        // super.reflectJson read.
        try {
            value = s.toInt()
        } catch (e: NumberFormatException) {
            value = 0
        }
    }

    override fun fillMap(map: MutableMap<String, JsonElement>) {
        super.fillMap(map)
        if (isProvided()) {
            JsonHelper.putInt(map, "value", value)
        }
    }

    /**
     * Changes this number value relative to the given source.
     * Actually acts like a weighted average where fraction is on source side.
     */
    fun interpolate(n2: YoInt, fraction: Float) {
        val x = value.toFloat()
        val y = n2.getValue().toFloat()
        if (x.isNaN() || y.isNaN()) return
        // toInt truncates toward zero: value 10, n2 20 and fraction 0.25 give 12.5, and 12 is
        // stored.
        value = (x + fraction * (y - x)).toInt()
        error = null
    }

    override fun toString(): String {
        // With no error, the int is printed as a float, so 5 shows as "5.0".
        if (error == null) return "${getValue().toFloat()}"
        return "${getValue()}, error  " + error
    }
}
