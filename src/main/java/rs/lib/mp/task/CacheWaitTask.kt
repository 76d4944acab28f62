package rs.lib.mp.task

/**
 * Finishes when the cache loads that [watcher] watches have finished: at once when none runs.
 */
class CacheWaitTask(private val watcher: Task3) : Task2() {
    private val onWatcherFinish: (TaskEvent) -> Unit = { done() }

    override fun doStart() {
        if (!watcher.isRunning) {
            done()
            return
        }
        watcher.onFinishSignal.once(onWatcherFinish)
    }

    override fun doCancel() {
        watcher.onFinishSignal.remove(onWatcherFinish)
    }
}
