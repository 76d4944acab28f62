package rs.lib.mp.file

import core.AppHolder
import core.Log
import i18n.Localizer
import app.services.CrashlyticsFacade
import rs.lib.mp.RsError
import java.io.File
import java.io.IOException

open class TextFileLoadTask(private val path: String) : TextFileTask() {

    companion object {
    }

    /**
     * doRun sets file for cache and plain paths, and assetsPath for assets paths.
     */
    private var file: File? = null
    private var assetsPath: String? = null
    override fun doRun() {
        if (path.startsWith("cache://")) {
            val path = path.removePrefix("cache://")
            val context = AppHolder.getContext()
            file = File(context.cacheDir.toString() + "/" + path)
        } else if (path.startsWith("assets://")) {
            assetsPath = path.removePrefix("assets://")
        } else {
            file = File(path)
        }
        val file = this.file
        // This early exit comes before any read: with isNoFileOk, a missing file ends the run with
        // neither text nor error.
        if (file != null && isNoFileOk() && !file.exists()) {
            return
        }

        var error: Throwable? = null
        try {
            val assetsPath = assetsPath
            if (assetsPath != null) {
                Log.debug("TextDiskLoadTask", "run: $assetsPath")
                val stream = AppHolder.getContext().assets.open(assetsPath)
                try {
                    val buffer = stream.readBytes()
                    onTextLoaded(String(buffer, Charsets.UTF_8))
                } finally {
                    // A close failure after the text was already delivered still fails the task
                    // through error below.
                    try {
                        stream.close()
                    } catch (e1: IOException) {
                        CrashlyticsFacade.recordException(e1)
                        error = e1
                    }
                }
            } else {
                if (file != null) {
                    Log.debug("TextDiskLoadTask", "run: " + file.absolutePath)
                    if (!file.exists()) {
                        if (isNoFileOk()) return
                        errorFinish(RsError("error", Localizer.translate("Error"), null))
                        return
                    }
                    val text = TextFileIo.readFile(file)
                    if (text == null) {
                        errorFinish(RsError("error", Localizer.translate("Error")))
                        return
                    }
                    onTextLoaded(text)
                }
            }
        } catch (e: IOException) {
            error = e
            Log.error("Failed loading json, path: ${assetsPath}, e...\n$e".trimIndent())
        }
        if (error != null) {
            errorFinish(RsError("error", Localizer.translate("Error"), error.message))
        }
    }

    protected open fun onTextLoaded(text: String) {
        setText(text)
    }

    override fun toString() = "TextDiskLoadTask, assetsPath=$assetsPath"

}
