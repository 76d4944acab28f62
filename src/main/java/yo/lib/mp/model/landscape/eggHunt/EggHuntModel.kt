package yo.lib.mp.model.landscape.eggHunt

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonPrimitive
import rs.lib.mp.event.MotionSignal
import rs.lib.mp.json.JsonHelper
import yo.lib.mp.model.landscape.NativeLandscapeIds

/**
 * The Easter egg hunt: the eggs hidden in the landscapes by number, which of them are found, and
 * whether the hunt is on. Its state is the JSON text [writeJson] writes.
 */
class EggHuntModel(jsonString: String?) {
    private val eggs = HashMap<Int, Egg>()
    private var enabled = false

    /**
     * Dispatched when an egg is found
     */
    val onChange = MotionSignal<Any?>()

    /**
     * Dispatched with the egg when one is found
     */
    val onEggFound = MotionSignal<Any?>()

    /**
     * Dispatched when the hunt is switched on or off
     */
    val onEnabledChange = MotionSignal<Any?>()

    init {
        JsonHelper.getArray(JsonHelper.parseObjectOrNull(jsonString), "found")?.forEach {
            getEgg(it.jsonPrimitive.int).isFound = true
        }
    }

    fun isEnabled(): Boolean = enabled

    fun setEnabled(value: Boolean) {
        if (enabled == value) return
        enabled = value
        onEnabledChange.dispatch(this)
    }

    /**
     * The eggs of the hunt that are not found yet.
     */
    fun findMissingEggsCount(): Int = HIDING_PLACES.keys.count { !getEgg(it).isFound }

    /**
     * A missing egg of [landscapeId] if one is left there, else the first missing egg of the hunt.
     */
    fun findNextMissingEgg(landscapeId: String): Egg? {
        val missing = HIDING_PLACES.keys.map { getEgg(it) }.filter { !it.isFound }
        return missing.firstOrNull { it.landscapeId == landscapeId } ?: missing.firstOrNull()
    }

    /**
     * Hides all the eggs again.
     */
    fun restart() {
        HIDING_PLACES.keys.forEach { getEgg(it).isFound = false }
    }

    fun getEgg(index: Int): Egg = eggs.getOrPut(index) { Egg(this, index) }

    fun writeJson(map: MutableMap<String, JsonElement>) {
        val found = eggs.values.filter { it.isFound }.map { JsonPrimitive(it.index) }
        JsonHelper.putArray(map, "found", JsonArray(found))
    }

    companion object {
        /**
         * The landscape of each egg the landscapes hide, by egg number.
         */
        val HIDING_PLACES = linkedMapOf(
            5 to NativeLandscapeIds.ID_LANDSCAPE_VALLEY,
            11 to NativeLandscapeIds.ID_LANDSCAPE_AMERICANA,
            12 to NativeLandscapeIds.ID_LANDSCAPE_AMERICANA,
            15 to NativeLandscapeIds.ID_LANDSCAPE_OCEAN
        )
    }
}
