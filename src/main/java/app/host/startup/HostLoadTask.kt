package app.host.startup

import androidx.work.WorkManager
import appstate.AppState
import core.AppHolder
import core.DebugFlags
import app.host3.Host
import app.host3.ClientIdTask
import host.HostStartupTask
import i18n.Localizer
import migration.MigrationTask
import rs.lib.mp.RsError
import rs.lib.mp.task.CallbackTask
import rs.lib.mp.task.EmptyTask
import rs.lib.mp.task.Task2
import rs.lib.mp.task.Task3
import rs.lib.mp.task.TaskEvent
import yo.host.worker.CheckShowcaseVersionWorker
import yo.host.worker.WeatherCachePurgeWorker
import app.host3.LandscapePurgeScheduler
import yo.host.worker.WorkerDispatchers
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.weather.cache.UserWeatherDiskLoadTask

/**
 * Top-level startup task; it may be initialized only once per process, and finishes with an error
 * if the runtime library reported a load failure.
 */
class HostLoadTask : Task3() {
    private val locationCacheManager = LocationCacheManager()
    /**
     * Runs after Host.initWithModel finishes: it starts location cache listening, queues the check
     * tasks and enqueues the showcase and weather cache purge workers.
     */
    private val loadTaskListener: Task2.FinishCallback = object : Task2.FinishCallback {
        override fun onFinish(event: TaskEvent) {
            // A cancelled load leaves the model half initialized, so it fails hard instead of
            // continuing.
            if (event.task.isCancelled) {
                throw IllegalStateException("Host.LoadTask cancelled")
            }

            locationCacheManager.startListening() // starts listening to location info changes
            addCheckTasks()

            CheckShowcaseVersionWorker.enqueue(Host.context)
            WeatherCachePurgeWorker.enqueue(Host.context)
            LandscapePurgeScheduler().onPurgeTime()
        }
    }

    override fun doChildFinish(childTask: Task2) {
        if (DebugFlags.isRelease) {
        }
    }

    override fun doInit() {
        isCancellable = false

        // The flag lives in the companion object, so a second HostLoadTask in the same process
        // throws here.
        if (initialized) {
            throw IllegalStateException("HostLoadTask.doInit() already seen")
        }
        initialized = true
        if (AppState.rslibLoadError) {
            errorFinish(RsError("error", Localizer.translate("Error")))
            return
        }

        val primeLoadTask = Task3()
        add(primeLoadTask, true)

        primeLoadTask.addOrNot(YoModel.options.loadTask, true)
        // The client id is stored before the model load hands it to the servers (initYoServers).
        primeLoadTask.add(ClientIdTask(), true)
        // Runs after the options load and adds the model load and Host.initWithModel as successive
        // steps.
        primeLoadTask.add(CallbackTask {
            val emptyTask = EmptyTask()
            // The empty task is started before it is added and finished only after the other tasks
            // are attached, which keeps the parent busy while they are appended.
            emptyTask.start() // make just added too busy (active)
            add(emptyTask)
            addOrNot(YoModel.loadTask, false, "successive")
            val callbackTask = CallbackTask { Host.initWithModel(locationCacheManager) }
            add(callbackTask, false, "successive")
            callbackTask.onFinishCallback = loadTaskListener
            emptyTask.done()
        }, true, "successive")

        add(HostStartupTask())

        // The worker dispatchers are set up while doInit runs, before any child task that enqueues
        // workers finishes.
        WorkerDispatchers.initialize(
            WorkManager.getInstance(AppHolder.getContext()),
        )

        add(UserWeatherDiskLoadTask())
    }

    private fun addCheckTasks() {
        val checkTask = Task3()

        MigrationTask().addTasks(checkTask)
        add(checkTask)
    }

    companion object {
        private var initialized = false

        /**
         * Lets a new process in the app's terms (see Host.attachApplication) load again.
         */
        fun forgetLoad() {
            initialized = false
        }
    }
}
