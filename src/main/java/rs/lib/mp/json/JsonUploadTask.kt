/*
 * Uploads JSON to a URL and parses the reply through a chain of child tasks. An optional
 * SerializeTask turns the supplied element into text, a TextTask from TaskFactory sends it with
 * the configured headers, and a ParseTask turns the response into result. Each step adds the next
 * child from its finish listener, so work proceeds only after the previous step succeeds. If
 * JsonDownloadTask.parseServerError returns a message for a reply object, the task ends with that
 * error and result stays null.
 */
package rs.lib.mp.json

import app.download.TaskFactory
import app.download.TextTask
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import i18n.Localizer
import rs.lib.mp.task.FunctionTask
import rs.lib.mp.task.Task3
import rs.lib.mp.task.TaskEvent
import core.Log
import core.Platform

class JsonUploadTask(private val url: String, private val json: JsonElement? = null) :
    Task3() {
    /**
     * Set only after the response parses and passes the server-error check; otherwise it stays
     * null.
     */
    var result: JsonElement? = null
        private set
    private var manual = false
    private var jsonText: String? = null
    private var headers: Map<String, String> = emptyMap()

    init {
        name = "JsonUploadTask, url=$url"
    }

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        Log.i("$name , doFinish: success=${isSuccess}")
    }

    override fun doInit() {
        Platform.assertUi()
        // Without a json body there is nothing to serialize, so the text is set to empty and the
        // request is sent at once.
        if (this.json == null) {
            jsonText = ""
            load(manual)
        } else {
            serializeJson()
        }
    }

    /**
     * load copies headers into the TextTask, so this must be called before the task starts.
     */
    fun setHeaders(headers: Map<String, String>) {
        this.headers = headers
    }

    private fun parseText(text: String?) {
        if (text == null) return
        val task = ParseTask(text)
        task.onFinishSignal.addListener { e: TaskEvent -> onParsed(task, this, e) }
        add(task)
    }

    private fun onParsed(task: ParseTask, master: JsonUploadTask, e: TaskEvent) {
        val result = task.getResult()
        // Only object replies are checked for a server error; arrays and primitives go straight to
        // result.
        if (result is JsonObject) {
            val msg = JsonDownloadTask.parseServerError(result)
            if (msg != null) {
                master.errorFinish(msg)
                return
            }
        }
        master.result = task.getResult()
    }

    private fun serializeJson() {
        val task = SerializeTask(this)
        task.onFinishSignal.addListener { e: TaskEvent -> onSerialized(task, this, e) }
        add(task)
    }

    private fun onSerialized(task: SerializeTask, master: JsonUploadTask, e: TaskEvent) {
        // A serialization failure stops the chain here, so no request is sent.
        if (task.error != null) return
        master.jsonText = task.getResult()
        master.load(master.manual)
    }

    private fun load(manual: Boolean) {
        Log.i("$name, load: manual=$manual")
        // Both doInit paths set jsonText before load runs, so checkNotNull holds here.
        val task = TaskFactory.createTextTask(url, checkNotNull(jsonText))
        task.manual = manual
        task.mimeType = "JsonUploadTask.name=$name"
        task.callerStack = constructionStack
        task.userCanRetryAfterError = userCanRetryAfterError
        task.headers = headers
        task.onFinishSignal.subscribe { e: TaskEvent -> onResponseReceived(task, this, e) }
        add(task)
    }

    private fun onResponseReceived(task: TextTask, master: JsonUploadTask, e: TaskEvent) {
        if (!task.isSuccess) return
        master.parseText(task.mediaType)
    }

    internal class SerializeTask(private val uploader: JsonUploadTask) : FunctionTask() {
        /**
         * Stays empty unless doRun completes, so getResult gives empty text after a failure.
         */
        private var serialized: String = ""

        override fun getResult(): String = serialized

        override fun doRun() {
            Log.i("$name, serializing json")
            // Any exception becomes an RsError with code loadError and a translated title,
            // carrying the exception message.
            try {
                serialized = JsonHelper.stringify(uploader.getJson())
            } catch (e: Exception) {
                errorFinish(
                    rs.lib.mp.RsError(
                        "loadError", Localizer.translate("Error"),
                        e.message
                    )
                )
            }
        }

        fun setSerialized(newValue: String) {
            serialized = newValue
        }
    }

    class ParseTask(private val text: String) : FunctionTask() {
        private var parsed: JsonElement? = null

        override fun doRun() {
            // Uses the same error mapping as SerializeTask; parsed stays null on failure.
            try {
                parsed = JsonHelper.parseElement(text)
            } catch (e: Exception) {
                errorFinish(
                    rs.lib.mp.RsError(
                        "loadError", Localizer.translate("Error"),
                        e.message
                    )
                )
            }
        }

        override fun getResult(): JsonElement? = parsed

        fun setParsed(newValue: JsonElement?) {
            parsed = newValue
        }
    }

    fun getJson(): JsonElement? {
        return json
    }

}
