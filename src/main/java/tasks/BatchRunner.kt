package tasks

import core.ThreadManager

/**
 * Runs a task over a list one item at a time, each item on its own turn of the main thread's loop.
 */
object BatchRunner {
    abstract class ItemTask {
        private var item: Any? = null

        fun currentItem(): Any? = item

        abstract fun run()

        internal fun runWith(value: Any?) {
            item = value
            run()
        }
    }

    fun forEach(items: List<*>, task: ItemTask) {
        val snapshot = ArrayList(items)
        val handler = ThreadManager.get().getHandler()
        fun step(index: Int) {
            if (index >= snapshot.size) return
            task.runWith(snapshot[index])
            handler.post { step(index + 1) }
        }
        handler.post { step(0) }
    }
}
