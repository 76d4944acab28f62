package rs.lib.mp.task

import core.Platform

/**
 * Runs doRun on a background thread and finishes on the task's thread; subclasses hand out what
 * doRun computed through getResult.
 */
abstract class FunctionTask : ScopedTask(Platform.getBackgroundScope()) {
    open fun getResult(): Any? = null

    open fun result(): Any? = getResult()
}
