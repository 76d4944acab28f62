package yo.lib.mp.model.options

import kotlinx.serialization.json.JsonObject
import rs.lib.mp.task.Task3

/**
 * Reads the stored options into [options]; subclasses add the steps that need the options JSON.
 */
open class OptionsLoadTask(val options: Options) : Task3() {
    /**
     * The options JSON as stored, null on the first launch.
     */
    var json: JsonObject? = null
        private set

    override fun doInit() {
        val json = options.readStoredJson()
        this.json = json
        options.readRootJson(json)
        doAfterOptionsRead()
    }

    protected open fun doAfterOptionsRead() {
    }

    override fun doAfterFinish() {
        options.loadTask = null
    }
}
