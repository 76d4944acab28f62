package yo.host.worker

import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import java.util.concurrent.Executor

/**
 * The executor that workers' completion listeners run on: WorkManager's own background executor.
 */
object WorkerDispatchers {
    private lateinit var backgroundExecutor: Executor

    fun initialize(workManager: WorkManager) {
        backgroundExecutor = (workManager as WorkManagerImpl).workTaskExecutor.backgroundExecutor
    }

    @JvmStatic
    val executor: Executor
        get() = backgroundExecutor
}
