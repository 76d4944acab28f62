/*
 * Keeps the landscape showcase in LandscapeShowcaseRepository current, and is meant to run as one
 * instance at a time. doInit calls read, which waits for the repository's cached copy if it has
 * not loaded yet. afterRead then makes one choice: download the whole showcase, check only the
 * server version, or do nothing. A version check that finds a different server timestamp falls
 * through to a full download. Success paths update the shared model and set isSaveRequired, so
 * doFinish writes the repository once at the end; failures end the task through errorFinish.
 */
package yo.lib.mp.model.landscape

import startup.AppInit
import core.DebugFlags
import core.Log
import core.Platform
import app.services.CrashlyticsFacade
import kotlinx.serialization.json.JsonObject
import i18n.Localizer
import rs.lib.mp.RsError
import rs.lib.mp.file.FileOperationFactory
import rs.lib.mp.file.ByteFileTask
import rs.lib.mp.json.JsonDownloadTask
import rs.lib.mp.json.JsonHelper
import rs.lib.mp.task.Task3
import rs.lib.mp.task.EmptyTask
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.model.landscape.showcase.LandscapeShowcaseRepository
import yo.lib.mp.model.landscape.showcase.ServerShowcaseModel
import yo.lib.mp.model.landscape.showcase.ServerShowcaseVersionModel
import yo.lib.mp.model.landscape.showcase.ShowcaseResponseWrapper

/**
 * Every child task is added from the repository read step or from a download callback, so this
 * task's own work is a chain of children driven by their finish handlers.
 */
class LoadShowcaseTask(private val repository: LandscapeShowcaseRepository) : Task3() {
    /**
     * When true, a cached showcase is checked against the server even if its version check has not
     * timed out.
     */
    var forceVersionCheck: Boolean = false
    private var isSaveRequired = false
    private var isUsingMockShowcase = false

    companion object {
        const val LOG_TAG = "LoadShowcaseTask"
        @JvmField
        var ourShowcaseIntroductionVersionCode = 0
        /**
         * Process-wide guard set in doInit and cleared in doFinish; a second instance started
         * before the first finishes throws.
         */
        private var ourAssertIsRunning = false

        fun buildShowcaseUrl(): String {
            return LandscapeServer.URL + "/api/showcase"
        }

        fun buildCheckVersionUrl(): String {
            return buildShowcaseUrl() + "?version_only=true"
        }
    }

    /**
     * If the model is already loaded, afterRead runs at once and no child is added. Otherwise an
     * EmptyTask child is added and marked done only after afterRead has run, so any download that
     * afterRead adds is queued before that child completes.
     */
    internal fun read() {
        var showcaseModel = repository.showcaseModel
        val task: EmptyTask
        if (showcaseModel.isLoaded) {
            Log.i(LOG_TAG, "read: model already loaded from cache")
            afterRead()
            return
        }
        Log.i(LOG_TAG, "read: waiting for cache load")
        task = EmptyTask()
        repository.readShowcaseDatabase()
        repository.onReadShowcaseFinished.once {
            afterRead()
            task.done()
        }
        add(task, false, "successive")
    }

    /**
     * There are three outcomes. No cached model means a full download. A loaded model that is
     * timed out or forced gets a version check. A fresh, unforced model adds nothing, so the task
     * ends with the cached data.
     */
    private fun afterRead() {
        AppInit.assertThread()
        var showcaseModel = repository.showcaseModel
        if (!showcaseModel.isLoaded) {
            downloadShowcase()
        } else if (showcaseModel.isVersionCheckTimedOut || forceVersionCheck) {
            downloadShowcaseTimestamp()
        }
    }

    private fun downloadShowcaseTimestamp() {
        val task1: Task2
        Log.i(LOG_TAG, "downloadVersion")
        AppInit.assertThread()
        val url = buildCheckVersionUrl()
        // The asset branch posts its handler through the thread controller, and the follow-up code
        // asserts the AppInit thread. The network branch calls its handler straight from the
        // finish signal.
        if (isUsingMockShowcase && DebugFlags.debug) {
            val fb = FileOperationFactory
            val task = fb.createLoadTask("assets://showcase/showcase.json")
            task.onFinishSignal.once {
                Platform.threadController().post {
                    handleMockShowcaseVersionLoaded(task)
                }
            }
            task1 = task
        } else {
            val task = JsonDownloadTask(url)
            task.onFinishSignal.once {
                handleDownloadFinish(task)
            }
            task1 = task
        }
        add(task1, true)
    }

    private fun handleMockShowcaseVersionLoaded(task: ByteFileTask) {
        val text = task.bytes?.decodeToString() ?: return
        val json = JsonHelper.parseElement(text)
        val showcaseVersionModel = ServerShowcaseVersionModel.fromJson(json)
        val timestamp = checkNotNull(showcaseVersionModel.versionTimestamp)
        afterVersionDownload(timestamp)
    }

    /**
     * A cancelled download is ignored without finishing in error. Success needs both no error and
     * a parsed JSON object.
     */
    private fun handleDownloadFinish(task: JsonDownloadTask) {
        if (task.isCancelled) return
        val downloadedJson = task.jsonObject
        val isSuccess: Boolean = task.error == null && downloadedJson != null
        Log.i(LOG_TAG, "downloadVersion: success=${isSuccess}")
        if (!isSuccess) {
            val json = task.json
            // Only a response that parsed as JSON but not as an object is reported, together with
            // its raw text. Plain network errors are not sent to CrashlyticsFacade.
            if (json != null && json !is JsonObject) {
                CrashlyticsFacade.apply {
                    setString("json", task.text)
                    recordException(IllegalStateException("Invalid json response"))
                }
            }
            errorFinish(RsError("versionUpdateError", Localizer.translate("Error")))
            return
        }
        val showcaseVersionModel = ServerShowcaseVersionModel.fromJson(checkNotNull(downloadedJson))
        val timestamp = checkNotNull(showcaseVersionModel.versionTimestamp)
        afterVersionDownload(timestamp)
    }

    private fun downloadShowcase() {
        AppInit.assertThread()
        add(createShowcaseDownloadTask())
    }

    /**
     * Builds, but does not add, the full-showcase child. The caller adds it, and its finish
     * callback leads to afterDownload or to errorFinish with "showcaseDownloadError".
     */
    private fun createShowcaseDownloadTask(): Task2 {
        if (isUsingMockShowcase && DebugFlags.debug) {
            val fb = FileOperationFactory
            val task = fb.createLoadTask("assets://showcase/showcase.json")
            task.onFinishSignal.once {
                Platform.threadController().post {
                    handleMockShowcaseLoaded(task)
                }
            }
            return task
        }

        val task = JsonDownloadTask(buildShowcaseUrl(), true)
        task.onFinishCallback = object : Task2.FinishCallback {
            override fun onFinish(event: TaskEvent) {
                if (task.isCancelled) {
                    return
                }
                val downloadedJson = task.jsonObject
                val isError = task.error != null || downloadedJson == null
                Log.i(LOG_TAG, "showcaseDownload: success=" + !isError)
                if (isError) {
                    val json = task.json
                    if (json != null && json !is JsonObject) {
                        CrashlyticsFacade.apply {
                            setString("json", task.text)
                            recordException(IllegalStateException("Invalid json response"))
                        }
                    }
                    errorFinish(RsError("showcaseDownloadError", Localizer.translate("Error")))
                    return
                }

                val model = ServerShowcaseModel.fromJson(checkNotNull(downloadedJson))
                // The raw response text is kept next to the parsed model, because
                // updateWithServerJson receives both.
                val wrapper = ShowcaseResponseWrapper(checkNotNull(task.text), model)
                afterDownload(wrapper)
            }
        }
        return task
    }

    private fun handleMockShowcaseLoaded(task: ByteFileTask) {
        val text = task.bytes?.decodeToString() ?: return
        val json = JsonHelper.parseElement(text)
        val model = ServerShowcaseModel.fromJson(json)
        val wrapper = ShowcaseResponseWrapper(text, model)
        afterDownload(wrapper)
    }

    /**
     * The model is updated, then the per-landscape server info is refreshed. Setting
     * versionCheckTimestamp to now restarts the version-check interval, so a fresh full download
     * is not followed by an immediate recheck.
     */
    private fun afterDownload(wrapper: ShowcaseResponseWrapper) {
        AppInit.assertThread()
        var showcaseModel = repository.showcaseModel
        showcaseModel.updateWithServerJson(wrapper.json, wrapper.serverShowcase)
        updateLandscapeServerInfos(wrapper.serverShowcase)
        showcaseModel.versionCheckTimestamp = Platform.now()
        isSaveRequired = true
    }

    /**
     * Timestamps are compared as plain strings. Any difference, for example server "B" against
     * local "A", triggers a full download. Equal values only refresh versionCheckTimestamp, which
     * still needs a save.
     */
    private fun afterVersionDownload(serverTimestamp: String) {
        AppInit.assertThread()
        var showcaseModel = repository.showcaseModel
        Log.i(LOG_TAG, "afterVersionDownload: server=${serverTimestamp}, local=${showcaseModel.serverModel.versionTimestamp}")
        if (serverTimestamp != showcaseModel.serverModel.versionTimestamp) {
            downloadShowcase()
            return
        }
        showcaseModel.versionCheckTimestamp = Platform.now()
        isSaveRequired = true
    }

    /**
     * Each landscape in each group gets a LandscapeInfo, new or existing. Its serverInfo premium
     * flag is set, and then it is invalidated and applied.
     */
    private fun updateLandscapeServerInfos(p: ServerShowcaseModel) {
        p.groups
                .forEach { group ->
                    group.landscapes.forEachIndexed { landscapeIndex, landscapeModel ->
                        val landscapeId = LandscapeServer.resolvePhotoLandscapeId(landscapeModel.id.toString())
                        val info = LandscapeInfoCollection.getOrNull(landscapeId) ?: LandscapeInfo(landscapeId)
                        val localInfo = info.serverInfo ?: ServerLandscapeInfo()
                        var landscapePremium = landscapeModel.isPremium
                        // Without an explicit flag, every landscape but the first one of the group is premium
                        if (landscapePremium == null) {
                            landscapePremium = landscapeIndex > 0
                        }
                        // A landscape is premium only inside a premium group. In a premium group
                        // without flags, index 0 gives false and index 2 gives true; in a
                        // non-premium group every landscape gives false.
                        localInfo.premium = landscapePremium && group.isPremium
                        info.serverInfo = localInfo
                        // Only infos created above are put into the collection; existing ones were
                        // changed in place.
                        if (LandscapeInfoCollection.getOrNull(landscapeId) == null) {
                            LandscapeInfoCollection.put(info)
                        }
                        info.invalidateAll()
                        info.apply()
                    }
                }

    }

    override fun doInit() {
        AppInit.assertThread()
        Log.i(LOG_TAG, "RequestShowcaseTask.doInit(): forced=${forceVersionCheck}")
        if (ourAssertIsRunning) {
            throw IllegalStateException("Already running")
        }
        ourAssertIsRunning = true

        this.read()
    }

    /**
     * The guard is cleared whether the task succeeded or failed. A save happens only if a download
     * or version check succeeded.
     */
    override fun doFinish(e: TaskEvent) {
        ourAssertIsRunning = false
        if (isSaveRequired) {
            repository.writeAsync()
        }
        super.doFinish(e)
    }
}
