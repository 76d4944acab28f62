/*
 * Writes its string under a caller-chosen key, keyName, instead of "value", after the base error
 * and source; a null value adds no key.
 */
package yo.lib.mp.model.yodata

import kotlinx.serialization.json.JsonElement
import rs.lib.mp.json.JsonHelper

class YoValue(value: String?, private val keyName: String) : YoDataEntity() {
    var value: String? = value

    override fun fillMap(map: MutableMap<String, JsonElement>) {
        super.fillMap(map)
        value?.let {
            if (it == null) {
                throw IllegalArgumentException("NOT implemented: " + value)
            }
            JsonHelper.putString(map, keyName, value)
        }
    }
}
