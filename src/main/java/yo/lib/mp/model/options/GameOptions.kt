/*
 * Groups the game options under "game", a node with no values of its own. The football game's seen
 * flag, high score and prize flag live in the Football child node, which reads and writes them
 * under its own keys.
 */
package yo.lib.mp.model.options

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonHelper

/**
 * The games on the landscape.
 */
object GameOptions : OptionsNode("game") {
    /**
     * Football is the only child; GameOptions itself stores nothing, so its read and write are
     * empty.
     */
    init {
        addChild(Football)
    }

    override fun doReadJson(json: JsonObject?) {
    }

    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
    }

    object Football : OptionsNode("football") {
        var isSeen: Boolean = false
            set(value) {
                invalidateOnChange(field, value)
                field = value
            }

        var highScore: Long = 0L
            set(value) {
                invalidateOnChange(field, value)
                field = value
            }

        var isPrizeGranted: Boolean = false
            set(value) {
                invalidateOnChange(field, value)
                field = value
            }

        /**
         * Absent keys take the defaults passed here, which match the fields' initial values, so a
         * missing entry reads as a fresh game.
         */
        override fun doReadJson(json: JsonObject?) {
            isSeen = JsonHelper.getBoolean(json, "seen", false)
            highScore = JsonHelper.getLong(json, "highScore", 0L)
            isPrizeGranted = JsonHelper.getBoolean(json, "prizeGranted", false)
        }

        override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
            JsonHelper.putBoolean(parent, "seen", isSeen)
            JsonHelper.putLong(parent, "highScore", highScore)
            JsonHelper.putBoolean(parent, "prizeGranted", isPrizeGranted)
        }
    }
}
