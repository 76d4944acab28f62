package app.host3

import android.app.Application
import android.content.Context
import android.content.res.Configuration
import app.host.startup.LocationCacheManager
import app.platform.AsyncAccessor
import core.AppHolder
import core.HostTask
import yo.lib.mp.model.YoModel

/**
 * The application host of the main process: holds the application context, the locale and the
 * activity lifecycle state, and runs the tasks that wait for the model until the host load
 * (started by [startup.HostStartup]) has finished.
 */
object Host : AsyncAccessor {
    /**
     * The host itself, for callers that reach it through its shared instance.
     */
    @JvmField
    val shared: Host = this

    lateinit var context: Context
        private set

    lateinit var localeController: LocaleManager
        private set

    @JvmField
    val appLifecycleCallbacks = ActivityLifecycleTracker()

    var locationCacheManager: LocationCacheManager? = null
        private set

    var isLoadFinished = false
        private set

    private val pendingTasks = ArrayList<HostTask>()

    /**
     * True once [attachApplication] has run; configuration changes before that are dropped.
     */
    val isInitialized2: Boolean
        get() = this::context.isInitialized

    val model: YoModel
        get() = YoModel

    override val isReady: Boolean
        get() = isLoadFinished

    fun attachApplication(application: Application) {
        check(!isInitialized2) { "Host already attached" }
        context = application
        AppHolder.attach(application)
        application.registerActivityLifecycleCallbacks(appLifecycleCallbacks)
        localeController = LocaleManager()
    }

    fun onConfigurationChanged(newConfig: Configuration) {
        localeController.handleConfigurationChange(newConfig)
    }

    /**
     * Called by the host load once the model is loaded, with the cache manager it set up.
     */
    fun initWithModel(locationCacheManager: LocationCacheManager) {
        this.locationCacheManager = locationCacheManager
    }

    /**
     * Runs the task at once when the host load has finished, otherwise when it finishes.
     */
    fun loadModel(task: HostTask) {
        if (isLoadFinished) {
            task.run()
            return
        }
        pendingTasks.add(task)
    }

    override fun whenReady(task: HostTask) {
        loadModel(task)
    }

    /**
     * Marks the host load finished and runs the tasks that waited for it, in order.
     */
    fun onLoadFinished() {
        check(!isLoadFinished) { "Host load already finished" }
        isLoadFinished = true
        val tasks = ArrayList(pendingTasks)
        pendingTasks.clear()
        for (task in tasks) {
            task.run()
        }
    }
}
