/*
 * Task that loads a landscape by id as a child task made by LandscapeFactory, then installs the
 * result into the nest when that child finishes. Ids containing "#" are rejected in the
 * constructor after the id is recorded with the crash reporter.
 */
package landscape3

import app.services.CrashlyticsFacade
import rs.lib.mp.task.Task3
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent

class OpenLandscapeTask(private val landscapeNest: LandscapeNest, val landscapeId: String) :
        Task3() {
    @JvmField
    var replaceCurrent: Boolean = false
    private var loadTask: LandscapeTask? = null
    /**
     * A cancelled load only clears the reference. Otherwise the loaded landscape is set on the
     * nest even if the load did not succeed, and landscapeReplaced is true only for a successful
     * load with replaceCurrent set.
     */
    private val finishCallback = object : Task2.FinishCallback {
        override fun onFinish(event: TaskEvent) {
            val landscapeLoadTask = loadTask

            // Without a stored task, an exception is recorded with the id, nothing is thrown and
            // no landscape is set.
            if (landscapeLoadTask == null) {
                CrashlyticsFacade.apply {
                    setString("landscapeId", landscapeId)
                    recordException(IllegalStateException("landscapeLoadTask is null"))
                }
            } else {
                if (landscapeLoadTask.isCancelled) {
                    loadTask = null
                    return
                }
                val context = landscapeNest.context
                context.landscapeReplaced = replaceCurrent && landscapeLoadTask.isSuccess
                val landscape = landscapeLoadTask.landscape
                // The nest's stage is the one at work while the landscape is set and attached.
                context.renderer.stage.runAsCurrent { landscapeNest.setLandscape(landscape) }
                loadTask = null
                context.renderer.requestRender()
            }
        }
    }

    init {
        if (landscapeId.contains("#")) {
            CrashlyticsFacade.setString("landscapeId", landscapeId)
            throw IllegalArgumentException("unexpected landscape id")
        }
        name = "OpenLandscapeTask, landscapeId=$landscapeId"
    }

    override fun doInit() {
        val landscapeLoadTask = LandscapeFactory.create(landscapeNest.context, landscapeId)
        loadTask = landscapeLoadTask
        // The callback is set before the task is added, so it is in place when the child runs.
        landscapeLoadTask.onFinishCallback = finishCallback
        add(landscapeLoadTask)
    }
}
