package app.platform

import core.HostTask

/**
 * Something an activity waits on before it sets up its content: ready, or runs the task when it
 * becomes ready.
 */
interface AsyncAccessor {
    val isReady: Boolean

    fun whenReady(task: HostTask)
}
