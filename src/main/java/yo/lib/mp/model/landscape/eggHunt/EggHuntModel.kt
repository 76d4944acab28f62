package yo.lib.mp.model.landscape.eggHunt

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonPrimitive
import rs.lib.mp.event.MotionSignal
import rs.lib.mp.json.JsonHelper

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

    init {
        JsonHelper.getArray(JsonHelper.parseObjectOrNull(jsonString), "found")?.forEach {
            getEgg(it.jsonPrimitive.int).isFound = true
        }
    }

    fun isEnabled(): Boolean = enabled

    fun setEnabled(value: Boolean) {
        enabled = value
    }

    fun getEgg(index: Int): Egg = eggs.getOrPut(index) { Egg(this, index) }

    fun writeJson(map: MutableMap<String, JsonElement>) {
        val found = eggs.values.filter { it.isFound }.map { JsonPrimitive(it.index) }
        JsonHelper.putArray(map, "found", JsonArray(found))
    }
}
