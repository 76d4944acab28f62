package core

import rs.lib.mp.task.Task2

/**
 * Task with no work of its own: it finishes as soon as it is started.
 */
class HttpContainerTask : Task2() {
    override fun doStart() {
        done()
    }
}
