package yo.host.worker

import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import java.util.concurrent.Executor

/**
 * The executor that workers' completion listeners run on: WorkManager's main thread executor, the
 * model's thread, where the tasks they cancel and the controllers they call live.
 */
object WorkerDispatchers {
    private lateinit var mainThreadExecutor: Executor

    fun initialize(workManager: WorkManager) {
        mainThreadExecutor = (workManager as WorkManagerImpl).workTaskExecutor.mainThreadExecutor
    }

    @JvmStatic
    val executor: Executor
        get() = mainThreadExecutor
}
