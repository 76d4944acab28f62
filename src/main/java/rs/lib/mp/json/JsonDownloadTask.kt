/*
 * Downloads text from url and parses it as JSON on a worker thread. doInit on the main thread
 * creates a stream download task and subscribes to its finish. The successful text is handed to a
 * ParseTextTask child. That child rejects unparsable text and server error objects, and on success
 * stores the element in json and calls doJsonComplete. Retrying starts a new download the same
 * way.
 */
package rs.lib.mp.json

import core.DebugFlags
import core.Log
import core.Platform
import app.services.CrashlyticsFacade
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import i18n.Localizer
import app.download.TextDownloadTask
import app.download.TaskFactory
import rs.lib.mp.RsError
import rs.lib.mp.event.Event
import rs.lib.mp.task.ScopedTask
import rs.lib.mp.task.Task3
import rs.lib.mp.task.TaskEvent

open class JsonDownloadTask : Task3 {
    val url: String

    /**
     * Holds the latest download, so a finish from a replaced one can be told apart and reported.
     */
    protected var textDownloadTask: TextDownloadTask? = null
    var manual = false
    var headers: Map<String, String> = emptyMap()

    var json: JsonElement? = null
    private var debugText: String? = null

    private val textResultNeeded: Boolean
    var text: String? = null
        private set

    constructor(url: String, textResultNeeded: Boolean) {
        this.url = url
        this.name = "JsonDownloadTask, url=$url"
        this.textResultNeeded = textResultNeeded
    }

    constructor(url: String) : this(url, false)

    protected open fun doJsonComplete() {
    }

    private fun onDownloadFinish(e: Event) {
        val event = e as TaskEvent

        val task = event.task as TextDownloadTask

        // Unsubscribes at once, so each download task reports at most one finish.
        task.onFinishSignal.remove(this::onDownloadFinish)

        if (!task.isSuccess) return

        // A mismatch is only recorded; its text is still parsed.
        if (task != textDownloadTask) {
            val r = CrashlyticsFacade
            r.setString("url", url)

            val taskKey = task.hashCode()
            val textTaskKey = textDownloadTask?.hashCode() ?: 0
            Log.info("JsonDownloadTask.onDownloadFinish(), task=$taskKey, textDownloadTask=$textTaskKey")
            r.recordException(IllegalStateException("textDownloadTask and task mismatch"))
        }
        // text is only kept when the constructor asked for it, and debugText only in debug builds.
        val text = task.text ?: error("Required value was null.")
        if (DebugFlags.isDebug) {
            debugText = text
        }
        if (textResultNeeded) this.text = text
        add(ParseTextTask(this, text))
    }

    private fun load(manual: Boolean) {
        Log.info("JsonDownloadTask.load(), url=$url, this=${hashCode()}")
        // mimeType and callerStack carry this task's name and construction stack into the download
        // task.
        val t: TextDownloadTask = TaskFactory.createStreamTask(url)
        t.manual = manual
        t.mimeType = "JsonDownloadTask.name=$name"
        t.callerStack = constructionStack
        t.userCanRetryAfterError = userCanRetryAfterError
        t.onFinishSignal.add(this::onDownloadFinish)
        textDownloadTask = t
        t.headers = headers
        add(t)
    }

    fun debugGetData(): String? {
        return debugText
    }

    override fun doInit() {
        val platform = Platform.mainThread()
        platform.assertThread()
        load(manual)
    }

    override fun doRetry(manually: Boolean) {
        Log.info("JsonDownloadTask.doRetry(), url=" + url)
        load(manually)
    }

    val jsonArray: JsonArray?
        get() {
            val json = json
            // Throws if json is set but is not an array, unlike jsonObject, which returns null.
            return if (json != null) json.jsonArray else null
        }

    val jsonObject: JsonObject?
        get() {
            val json = json
            return if (json !is JsonObject) null else if (json != null) json.jsonObject else null
        }

    inner class ParseTextTask(private val host: JsonDownloadTask, private val text: String) : ScopedTask(Platform.workerThread()) {

        private var parsedJson: JsonElement? = null

        override fun doFinish(e: TaskEvent) {
            super.doFinish(e)
            if (!isSuccess) return

            // Runs only when doRun did not error-finish, so json is only set from an accepted
            // element.
            host.json = parsedJson
            parsedJson = null
            host.doJsonComplete()
        }

        override fun doRun() {
            try {
                // Parse failures of either kind become a loadError finish, not a crash.
                parsedJson = JsonHelper.parseElement(text)
            } catch (e: SerializationException) {
                val error = RsError("loadError", Localizer.translate("Error"), e.message)
                errorFinish(error)
                return
            } catch (e: IllegalStateException) {
                val error = RsError("loadError", Localizer.translate("Error"), e.message)
                errorFinish(error)
                return
            }
            if (parsedJson == null) {
                val error = RsError("loadError", Localizer.translate("Error"), "json is null")
                errorFinish(error)
                return
            }
            // Only objects are checked for server errors; arrays and primitives pass through as
            // they are.
            if (parsedJson is JsonObject) {
                if (parsedJson == null) {
                    error("json is null, url=$url")
                }
                val error = parseServerError(parsedJson as JsonObject)
                if (error != null) {
                    val tag = this@JsonDownloadTask.name + ", server error: " + error
                    Log.error(tag)
                    errorFinish(error)
                    return
                }
            }
        }
    }

    companion object {

        /**
         * Example: {"result":"failure"} gives an error whose details are the whole json text.
         * {"error":{"$t":"x"}} gives details "x". An "error" that is not an object, or no "error"
         * at all, gives null.
         */
        fun parseServerError(json: JsonObject): RsError? {
            val result = JsonHelper.getString(json, "result")
            if (result != null && result == "failure") {
                val error = RsError("error", Localizer.translate("Update error"))
                error.details = JsonHelper.stringify(json)
                return error
            }
            val errorElement = JsonHelper.getByPath(json, "error") ?: return null
            if (errorElement is JsonObject) {
                val errorText = JsonHelper.getString(errorElement, "\$t")
                val error = RsError("error", Localizer.translate("Update error"))
                error.details = errorText
                return error
            }
            return null
        }
    }

}
