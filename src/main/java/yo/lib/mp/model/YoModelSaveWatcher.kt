/*
 * Groups every model save (weather cache, options and location writes) under one watcher task, so
 * callers can learn when all pending writes are done. start() hooks each save-launch signal, marks
 * the saving area in a shared Delta and adds the task to the watcher. When the watcher finishes,
 * onSaveFinish carries that Delta and then clears it.
 */
package yo.lib.mp.model

import rs.lib.mp.event.MotionSignal
import rs.lib.mp.event.Signal
import rs.lib.mp.task.Task3
import core.Log
import core.Platform
import yo.lib.mp.model.weather.WeatherManager

/**
 * Watches model save tasks and notifies about their completion.
 */
class YoModelSaveWatcher {
    private val watcherTask: Task3

    var delta: Delta? = null
        private set

    val onSaveFinish = MotionSignal<Delta>()

    val onOptionsSaveFinish = Signal()

    private var started = false

    init {
        val task = Task3()
        task.isWatcher = true
        task.onFinishSignal.add  {
            // requestDelta runs before each task is added, so a Delta exists by the time the
            // watcher finishes. Nulling it afterwards starts the next batch with a fresh Delta.
            val delta = checkNotNull(delta) { "Required value was null." }
            onSaveFinish.dispatch(delta)
            this.delta = null
        }
        watcherTask = task
    }

    /**
     * Creates the Delta lazily, so saves launched within one batch all set flags on the same
     * object.
     */
    private fun requestDelta(): Delta {
        var delta = delta
        if (delta == null) {
            delta = Delta()
            this.delta = delta
        }

        return delta
    }

    /**
     * Listens once for the model's lifetime, although each host start (a new Application) calls it.
     */
    fun start() {
        if (started) return
        started = true
        WeatherManager.cache.onSaveTaskLaunch.add {
            requestDelta().weatherCache = true
            val task = it.task
            watcherTask.add(task)
        }

        val m = YoModel
        m.options.onSaveTaskLaunch.add {
            requestDelta().options = true
            val task = it.task
            watcherTask.add(task)
            // Fires for each options task alone, apart from the batch-wide onSaveFinish.
            task.onFinishSignal.addOnce {
                onOptionsSaveFinish.dispatch()
            }
        }

        m.locationManager.repository.writeTransactionTask.onStartSignal.add {
            requestDelta().locations = true
            val task = it.task
            watcherTask.add(task)
        }
    }


    fun whenVacant(onFinish: () -> Unit) {
        Platform.get().post {
            Log.i("YoModelSaveWatcher.isFinished()=${watcherTask.isFinished}")
            // With nothing running, onFinish is posted at once; otherwise it waits for the
            // watcher's next finish. Both paths post, so onFinish never runs synchronously here.
            if (!watcherTask.isRunning) {
                Platform.get().post(callback = onFinish)
                return@post
            }

            watcherTask.onFinishSignal.addOnce {
                Log.i("YoModelSaveWatcher.onFinishSignal()")
                Platform.get().post(callback = onFinish)
            }
        }
    }

    class Delta {
        @JvmField
        var options = false
        @JvmField
        var locations = false
        @JvmField
        var weatherCache = false
        /**
         * Lists set flags in a fixed order: options plus weatherCache gives "options,
         * weatherCache", and no flags gives an empty string.
         */
        override fun toString(): String {
            val list = ArrayList<String>()
            if (options) list.add("options")
            if (locations) list.add("locations")
            if (weatherCache) list.add("weatherCache")
            return list.joinToString(", ")
        }
    }
}
