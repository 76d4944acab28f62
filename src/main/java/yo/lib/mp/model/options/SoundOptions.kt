/*
 * Holds the landscape sound volume as the "sound" section of the options tree, saved and read
 * under the "volume" key.
 */
package yo.lib.mp.model.options

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonHelper

/**
 * The volume of the landscape sounds, 0 to 1.
 */
object SoundOptions : OptionsNode("sound") {
    private const val DEFAULT_VOLUME = 0.5f

    var volume: Float = DEFAULT_VOLUME
        set(value) {
            // Compared before assigning, so only a real change invalidates the root options.
            invalidateOnChange(field, value)
            field = value
        }

    override fun doReadJson(json: JsonObject?) {
        volume = JsonHelper.getFloatOr(json, "volume", DEFAULT_VOLUME)
    }

    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        JsonHelper.putFloat(parent, "volume", volume)
    }
}
