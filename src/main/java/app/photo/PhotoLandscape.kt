/*
 * Loads a photo landscape named by a URL through a chain of tasks, then hands it to its night view
 * controller. onPreload adds a preload task to the parent task. Its first child runs
 * createMainTask on the platform thread, which deals with a pending redownload and then loads the
 * manifest. When that succeeds, mainCallback adds a sync of a fresh LandscapeInfo to the same
 * preload task, and preloadCallback installs that info and passes the preload task to the loader.
 * preloadTask is shared state: both callbacks need onPreload to have run first, and doDispose
 * cancels and clears it.
 */
package app.photo

import app.services.AnalyticsFacade
import app.services.CrashlyticsFacade
import time.TimeUtils
import landscape3.Landscape
import landscape3.LandscapeDeleteTask
import landscape3.LandscapeManifestTask
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.file.LocalFile
import rs.lib.mp.task.Task2
import rs.lib.mp.task.Task3
import rs.lib.mp.task.TargetTask
import rs.lib.mp.task.TaskBuilder
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.task.TimeoutTask
import core.DebugFlags
import core.Log
import core.Platform
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifestLoadTask
import yo.lib.mp.model.landscape.LandscapeServer

class PhotoLandscape(url: String) : Landscape() {
    var url: String = url
        private set
    private lateinit var glInfo: LandscapeInfo
    private var preloadTask: Task3? = null
    /**
     * Added under rootPart in init, and given the preload task once the landscape info is
     * installed.
     */
    val loader = NightViewController()
    private val preloadCallback = object: Task2.FinishCallback {
        override fun onFinish(event: TaskEvent) {
            if (event.task.isSuccess == false) return

            // setInfo is reached only when both the landscape manifest and the default view
            // manifest are present; otherwise check throws.
            check(glInfo.hasManifest)
            check(glInfo.defaultView.hasManifest) { "glInfo.defaultView Manifest missing" }
            setInfo(glInfo)

            // Throws if doDispose has already cleared preloadTask.
            preloadTask?.let { loader.preloadLandscape(it) } ?: throw IllegalStateException("Required value was null.")
        }
    }
    var infoLoaded = false
        private set

    private val manifestCallback = object: Task2.FinishCallback {
        override fun onFinish(event: TaskEvent) {
            val manifestTask = event.task as LandscapeManifestLoadTask
            if (!manifestTask.isSuccess) return
            // Results that arrive after disposal are dropped without touching the stored info.
            if (isDisposed) return
            val info = LandscapeInfoCollection.getOrNull(manifestTask.landscapeId)
            // The manifest load reported success, but the collection has no entry for its id; the
            // URL and the id are recorded with the exception.
            if (info == null) {
                CrashlyticsFacade.apply{
                    setString("url", url.toString())
                    setString("loadTask.getLandscapeId()", manifestTask.landscapeId)
                    recordException(IllegalStateException("info is null"))
                }
                return
            }

            val url = checkNotNull(info.id)
            // Only remote landscapes get their file expiry pushed forward and a server version
            // check; the info and the collection are then written back with apply.
            if (LandscapeInfo.isRemote(url)) {
                extendFilesExpiration(info)
                checkServerVersion(info)
                info.apply()
                LandscapeInfoCollection.apply()
            }
        }
    }
    private val mainCallback = object: Task2.FinishCallback {
        override fun onFinish(event: TaskEvent) {
            if (event.task.isSuccess == false) return
            infoLoaded = true
            // infoLoaded is set before the sync is queued, so it means the main task succeeded,
            // not that setInfo has run.
            glInfo = LandscapeInfo(url.toString())
            val syncTask = glInfo.syncToMainInfo()
            syncTask.onFinishCallback = preloadCallback
            // The sync runs as a further child of the preload task; this throws if doDispose has
            // already cleared preloadTask.
            preloadTask?.add(syncTask) ?: throw IllegalStateException("Required value was null.")
        }
    }

    init {
        rootPart.addChild2(loader)
    }

    override fun doDispose() {
        if (preloadTask != null) {
            // Only an unfinished task is cancelled, but the reference is dropped either way, so
            // later callbacks find it null.
            if (preloadTask!!.isFinished == false) {
                preloadTask!!.cancel()
            }
            preloadTask = null
        }
        super.doDispose()
    }

    override fun doInit() {
        loader.init2()
    }

    override fun onPreload(parent: Task3) {
        val preloadTask = Task3().apply {
            val mainTask = TargetTask(
                Platform.getThreadController(), object : TaskBuilder {
                // The builder defers createMainTask until the target task runs on the platform
                // thread, which the method's assertThread requires.
                override fun build(): Task2 = this@PhotoLandscape.createMainTask()
            })
            mainTask.onFinishCallback = mainCallback
            add(mainTask)
            name = "PhotoLandscape.myLoadTask, uri=$url"
            onStartSignal.add {
                addTask(this)
            }
        }

        // Remote URLs get a 2000 ms TimeoutTask around the preload task; local ones are added
        // unwrapped.
        parent.add(if (LandscapeInfo.isRemote(url)) TimeoutTask(2000, preloadTask) else preloadTask, false, "successive")
        preloadTask.name = "PhotoLandscape.myPreloadTask, uri=$url"

        this.preloadTask = preloadTask
    }

    override fun toString(): String {
        val glInfo = this.landscapeInfoOrNull
        val name = glInfo?.manifest?.name
        // Prefers the manifest name, then the URL, then the default text.
        return if (glInfo != null && name != null) name else url?.toString() ?: super.toString()
    }

    private fun createMainTask(): Task3 {
        Platform.getThreadController().assertThread()
        val mainTask = Task3()
        mainTask.name = "PhotoLandscape.mainTask()"
        val url = this.url.toString()
        // Reuses the collection's entry for this URL, or creates one and puts it in the
        // collection, so the manifest callback's lookup by id can find it.
        val info: LandscapeInfo = LandscapeInfoCollection.getOrNull(url) ?: LandscapeInfo(url)
            .also { LandscapeInfoCollection.put(it)
        }

        val redownloadPending = info.isRedownloadPending
        if (redownloadPending) {
            val id = LandscapeServer.parseShortId(url)
            val file = LocalFile(LandscapeServer.resolveCachePath(id))
            // A redownload needs a delete only when cached files exist; with no cache, the flag is
            // cleared and saved at once.
            if (file.exists()) {
                val deleteTask = LandscapeDeleteTask(url)
                mainTask.add(deleteTask, false, "successive")
                // The flag stays set until the delete succeeds, so a failed delete is tried again
                // the next time createMainTask runs.
                deleteTask.onFinishSignal.addListener(RedownloadListener(deleteTask, info))
            }
            else {
                info.isRedownloadPending = false
                info.apply()
                LandscapeInfoCollection.apply()
            }
        }
        // Queued after the optional delete, so a pending redownload clears the cache before the
        // manifest loads.
        val loadTask = LandscapeManifestLoadTask(this.url)
        loadTask.onFinishCallback = manifestCallback
        mainTask.add(loadTask, false, "successive")

        return mainTask
    }
    private fun checkServerVersion(info: LandscapeInfo) {
        val id = info.id
        val now = TimeUtils.now()
        val checkTime = info.serverVersionCheckTimestamp
        if (LandscapeInfo.isRemote(id)) {
            // Checks at most once per interval: 60000 ms (one minute) in debug builds, otherwise
            // 24 * 3600000 = 86,400,000 ms (one day). An unset timestamp always triggers a check.
            if (TimeUtils.isUnset(checkTime) || now > checkTime + (if (DebugFlags.isDebug) 60000 else 24 * 3600000)) {
                Log.i("CheckLandscapeServerVersion for $id")
                AnalyticsFacade.logEvent("check_photo_server_version", null)
                // The timestamp is set before the manifest task starts and does not depend on its
                // outcome; the caller's info.apply() saves it.
                info.serverVersionCheckTimestamp = now
                LandscapeManifestTask(id).start()
            }
        }
    }
    /**
     * The expiry is measured from the current time on each manifest load, not added to the
     * previous value.
     */
    private fun extendFilesExpiration(info: LandscapeInfo) {
        val filesExpiration = info.filesExpirationGmt
        val id = info.id
        // one week
        info.filesExpirationGmt = TimeUtils.now() + 604800000L
    }
    /**
     * Listens to the delete task's finish signal and clears the pending redownload flag, saving
     * the info and the collection, only when that delete succeeded.
     */
    class RedownloadListener(private val task: LandscapeDeleteTask, private val info: LandscapeInfo): ObjectEventListener<Any> {

        override fun onEvent(value: Any) {
            onRedownloadFinished(value as TaskEvent)
        }
        fun onRedownloadFinished(e: TaskEvent) {
            if (task.isSuccess) {
                info.isRedownloadPending = false
                info.apply()
                LandscapeInfoCollection.apply()
            }
        }
    }
    companion object {
    }
}
