/*
 * Writes a JsonObject as text to path, by adding a save-text child task from the factory when the
 * task initializes.
 */
package rs.lib.mp.json

import kotlinx.serialization.json.JsonObject
import rs.lib.mp.file.FileOperationFactory
import rs.lib.mp.task.Task3

abstract class JsonDiskSaveTask(val path: String, private var json: JsonObject) : Task3() {

    init {
        name = "JsonDiskSaveTask, path=$path"
    }

    override fun doInit() {
        // Serialized at init time, so later changes to the json object before init are saved.
        val text = JsonHelper.stringify(json)
        add(FileOperationFactory.createSaveTextTask(path, text))
    }

    override fun toString(): String {
        return super.toString() + ", path=" + path
    }
}
