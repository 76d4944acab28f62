package yo.lib.mp.model.landscape

import core.Log
import core.Platform
import rs.lib.mp.task.ScopedTask
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import startup.AppInit

/**
 * Acquires an id for a new landscape and registers its info in LandscapeInfoCollection when finished.
 */
abstract class AcquireNewLandscapeIdTask : ScopedTask(Platform.getTaskScope()) {
    /**
     * Acquired new landscape id
     */
    private var id: String? = null
    private var landscapeName: String? = null
    /**
     * The finish callback is held in a field so doStart can compare it by identity; a subclass
     * that replaces it would skip the info registration.
     */
    private val finishCallback = object : Task2.FinishCallback {
        override fun onFinish(event: TaskEvent) {
            // Runs on finish whether or not the task succeeded; nothing is registered while id is
            // still null.
            id?.let { updateInfoCollection(it) }
        }
    }

    init {
        onFinishCallback = finishCallback
    }

    /**
     * Compares finish callback with ours
     */
    override fun doStart() {
        // Fails at start rather than silently never registering the landscape when a caller has
        // swapped the callback.
        if (onFinishCallback == finishCallback) {
            super.doStart()
        } else {
            throw IllegalStateException("Do not override the finish callback")
        }
    }

    fun getId(): String? {
        return id
    }

    fun getLandscapeName(): String? {
        return landscapeName
    }

    fun setId(value: String?) {
        id = value
    }

    fun setLandscapeName(landscapeName: String?) {
        this.landscapeName = landscapeName
    }

    /**
     * Adds new landscape info to LandscapeInfoCollection
     */
    protected fun updateInfoCollection(landscapeId: String) {
        Log.i("added new landscape info for $landscapeId")
        // Ensures the app is initialized before LandscapeInfoCollection is touched.
        AppInit.ensureInitialized()
        val manifest = LandscapeManifest()
        manifest.name = landscapeName
        // The landscapes made here are the user's photo landscapes.
        manifest.type = "picture"
        val info = LandscapeInfo(landscapeId)
        info.manifest = manifest
        LandscapeInfoCollection.put(info)
    }
}
