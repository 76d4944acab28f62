/*
 * Reads a text file through a child task and parses it into a JsonObject. The result is passed to
 * listeners and to the subclass hooks. doInit wires the child's finish callback. On each outcome
 * the load-finish signal fires: a success, a missing file, empty text or a parse error. Only a
 * successful parse reaches doWorkerJsonReady. mpJson is dropped after the task finishes unless
 * toKeepJson is set.
 */
package rs.lib.mp.json

import app.services.CrashlyticsFacade
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import i18n.Localizer
import rs.lib.mp.RsError
import rs.lib.mp.event.MotionSignal
import rs.lib.mp.file.FileOperationFactory
import rs.lib.mp.file.TextFileLoadTask
import rs.lib.mp.file.TextFileTask
import rs.lib.mp.task.Task2
import rs.lib.mp.task.Task3
import rs.lib.mp.task.TaskEvent

/**
 * Loads a json object from the text file at [path].
 */
open class JsonDiskLoadTask(path: String) : Task3() {

    var mpJson: JsonObject? = null

    /**
     * Normally mpJson is removed after the task finishes.
     */
    var toKeepJson = false

    /**
     * Raised after the text gets parsed into json, also when loading or parsing failed.
     */
    val onWorkerJsonLoadFinish = MotionSignal<JsonObject?>()

    /**
     * Created on first use, either by isNoFileOk or by doInit.
     */
    private val textLoadTask by lazy {  createTextLoadTask(path) }

    var isNoFileOk: Boolean
        get() = textLoadTask.isNoFileOk
        set(value) {
            textLoadTask.isNoFileOk = value
        }

    /**
     * Listeners are told before the error finish, so they hear of failures too.
     */
    private fun finishWithError(error: RsError) {
        dispatchJsonLoadFinish(mpJson)
        errorFinishThreadSafe(error)
    }

    /**
     * Parses [text] into a json object.
     */
    private fun handleText(text: String) {
        val jsonText = text
        val reader = Json

        // Empty text is treated as an error, not as an empty object.
        if (jsonText == "") {
            val err = RsError("error", Localizer.translate("Error"))
            finishWithError(err)
            return
        }
        val json: JsonObject
        json = try {
            val el = reader.parseToJsonElement(jsonText)
            // Throws when the text parses to something other than an object, and the catch below
            // turns that into an error finish.
            el.jsonObject
        } catch (t: Exception) {
            val r = CrashlyticsFacade
            // The failing text is attached to the crash report before the exception is recorded.
            r.setString("text", "\"$text\"")
            r.recordException(t)
            val err = RsError("error", Localizer.translate("Error"), t.message)
            finishWithError(err)
            return
        }
        mpJson = json
        dispatchJsonLoadFinish(json)
        doWorkerJsonReady(json)
    }

    /**
     * Creates the text load task.
     */
    private fun createTextLoadTask(path: String): TextFileTask {
        return TextFileLoadTask(path)
    }

    private fun dispatchJsonLoadFinish(json: JsonObject?) {
        onWorkerJsonLoadFinish.dispatch(json)
        doWorkerJsonLoadFinish(json)
    }

    override fun doAfterFinish() {
        if (!toKeepJson) {
            mpJson = null
        }
    }

    override fun doInit() {
        textLoadTask.onFinishCallback = object: Task2.FinishCallback {
            override fun onFinish(event: TaskEvent) {
                // A missing file with isNoFileOk set finishes with a null result, not an error.
                if (textLoadTask.isNoFileOk && textLoadTask.text == null) {
                    dispatchJsonLoadFinish(null)
                    return
                }
                if (!textLoadTask.isSuccess) return
                handleText(textLoadTask.text ?: error("Required value was null."))
                // Releases the loaded text once it has been parsed.
                textLoadTask.setText(null)
            }
        }
        add(textLoadTask)
    }

    protected open fun doWorkerJsonReady(json: JsonObject) {
    }

    protected open fun doWorkerJsonLoadFinish(json: JsonObject?) {

    }

    companion object {

        const val LOG_TAG = "JsonDiskLoadTask"
    }

    override fun toString(): String {
        return "JsonDiskLoad"
    }
}
