/*
 * Declares the platform operations that shared code calls, along with a no-op implementation that
 * returns empty results. In the no-op version both task factories return a bare HttpContainerTask,
 * lookups report no key, 0 or null, and setEnabled and flush do nothing.
 */
package app.services

import core.HttpContainerTask
import rs.lib.mp.task.Task2
import xml.XmlLocator

interface PlatformBridge {
    fun loadXml(xmlLocator: XmlLocator): Task2
    fun setEnabled(enabled: Boolean)
    fun createDelayTask(delayMs: Long): Task2
    fun containsKey(key: String): Boolean
    fun getLong(key: String): Long
    fun flush()
    fun getString(key: String): String?

    class NoopPlatformBridge : PlatformBridge {
        override fun loadXml(xmlLocator: XmlLocator): Task2 {
            // The returned task loads nothing; callers still receive a Task2 they can start and
            // wait on.
            return HttpContainerTask()
        }

        // delayMs is not used; the same kind of task that loadXml returns comes back here.
        override fun createDelayTask(delayMs: Long): Task2 {
            return HttpContainerTask()
        }

        override fun setEnabled(enabled: Boolean) {
        }

        override fun containsKey(key: String): Boolean {
            return false
        }

        override fun getLong(key: String): Long {
            return 0L
        }

        override fun flush() {
        }

        override fun getString(key: String): String? {
            return null
        }
    }
}
