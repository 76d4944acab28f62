package rs.lib.mp.task

import core.Platform

/**
 * Runs doRun on a background thread, which stores its outcome in result.
 */
abstract class CoroutineResultTask<T> : ScopedTask(Platform.getBackgroundScope()) {
    abstract var result: T?
}
