/*
 * Keeps a date both as the raw string from JSON and as the number TimeUtils.parseDate makes from
 * it, and fillMap writes back the raw string rather than the number.
 */
package yo.lib.mp.model.yodata

import time.TimeUtils
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonHelper

class YoDate : YoDataEntity() {

    @JvmField
    var value = 0L
    /**
     * The raw text is kept so that fillMap writes the date out exactly as it was read.
     */
    private var dateString: String? = null

    fun setDate(p: YoDate) {
        value = p.value
        error = p.error
        source = p.source
        dateString = p.dateString
    }

    override fun clear() {
        super.clear()
        value = 0L
        dateString = null
    }

    override fun reflectJson(json: JsonObject?) {
        super.reflectJson(json)
        dateString = JsonHelper.getString(json, "value")
        // A missing string gives 0, the same value that clear sets.
        value = dateString?.let { TimeUtils.parseDate(it) } ?: 0L
    }

    override fun fillMap(map: MutableMap<String, JsonElement>) {
        super.fillMap(map)
        JsonHelper.putString(map, "value", dateString)
    }

    override fun toString(): String {
        return "" + TimeUtils.formatDate(value)
    }
}
