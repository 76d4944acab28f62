package yo.lib.mp.model.options

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonHelper

/**
 * A named section of the options JSON with its child sections. A changed value invalidates the
 * root, which saves the options on its next apply.
 */
abstract class OptionsNode(val name: String) {
    var parent: OptionsNode? = null
        private set

    private val children = ArrayList<OptionsNode>()

    fun addChild(node: OptionsNode) {
        children.add(node)
        node.parent = this
    }

    open fun invalidate() {
        parent?.invalidate()
    }

    protected fun invalidateOnChange(oldValue: Any?, newValue: Any?) {
        if (oldValue != newValue) invalidate()
    }

    /**
     * Reads this node from [json], the object of its parent: a missing section gives the
     * defaults.
     */
    fun readJson(json: JsonObject?) {
        val node = JsonHelper.getObject(json, name)
        doReadJson(node)
        for (child in children) child.readJson(node)
    }

    fun writeJson(parent: MutableMap<String, JsonElement>) {
        val map = LinkedHashMap<String, JsonElement>()
        doWriteJson(map)
        for (child in children) child.writeJson(map)
        JsonHelper.putObject(parent, name, JsonObject(map))
    }

    protected abstract fun doReadJson(json: JsonObject?)

    protected abstract fun doWriteJson(parent: MutableMap<String, JsonElement>)
}
