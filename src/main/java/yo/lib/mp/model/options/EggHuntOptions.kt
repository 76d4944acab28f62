/*
 * Keeps the egg hunt's saved state as one JSON string plus a flag for the welcome, read from and
 * written to the options under the keys "json" and "welcomeSeen".
 */
package yo.lib.mp.model.options

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonHelper

/**
 * The egg hunt: the state of the hunt as JSON text and whether its welcome was seen.
 */
object EggHuntOptions : OptionsNode("eggHunt") {
    /**
     * Each setter passes the old and new value to invalidateOnChange before the field is
     * overwritten, while the old value is still at hand.
     */
    var jsonString: String? = null
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }

    var isWelcomeSeen: Boolean = false
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }

    override fun doReadJson(json: JsonObject?) {
        jsonString = JsonHelper.getString(json, "json")
        isWelcomeSeen = JsonHelper.getBoolean(json, "welcomeSeen", false)
    }

    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        JsonHelper.putString(parent, "json", jsonString)
        JsonHelper.putBoolean(parent, "welcomeSeen", isWelcomeSeen)
    }
}
