package landscape.control

import startup.AppInit
import core.Log
import dratalia.MoveLandscapesToPermittedStorageTask
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.task.TaskEvent

/**
 * Controller responsible for migrating landscapes to the permitted storage location.
 * It coordinates the migration task and exposes callbacks for UI feedback.
 */
class DrataLiaController {

    private var migrationTask: MoveLandscapesToPermittedStorageTask? = null

    lateinit var onMigrationFinished: () -> Unit

    lateinit var onProgressVisibilityChanged: (Boolean) -> Unit

    var resultMap: kotlin.collections.Map<*, *> = HashMap<Any?, Any?>()

    /**
     * Starts the migration task and reports progress and completion to the callbacks.
     */
    fun migrateToStorage() {
        Log.debug("DrataLiaController", "migrateToStorage")
        // Only one migration may run at a time; a second call throws until the task finishes or is
        // cancelled.
        check(migrationTask == null) { "myTask is NOT null" }
        AppInit.assertThread()
        onProgressVisibilityChanged(true)
        val task = MoveLandscapesToPermittedStorageTask()
        task.onFinishSignal.addOnce(object : ObjectEventListener<TaskEvent> {
            override fun onEvent(value: TaskEvent) {
                onProgressVisibilityChanged(false)
                resultMap = task.movedLandscapes
                migrationTask = null
                onMigrationFinished()
            }
        })
        // Stored before start, so a task that finishes immediately still leaves migrationTask
        // null.
        migrationTask = task
        task.start()
    }

    /**
     * Stops listening to the running migration task so no further updates are propagated.
     */
    fun cancelMigration() {
        // The task itself keeps running; only its finish listeners are removed, so
        // onMigrationFinished and the progress callback never fire.
        migrationTask?.let {
            it.onFinishSignal.removeAll()
            migrationTask = null
        }
    }

}
