package logging

/**
 * Where a log line was written from: the thread and the calling method.
 */
class LogContext private constructor(private val thread: String, private val caller: StackTraceElement?) {

    override fun toString(): String = "thread=$thread, caller=$caller"

    companion object {
        @JvmStatic
        fun create(): LogContext {
            val stack = Throwable().stackTrace
            return LogContext(Thread.currentThread().name, stack.getOrNull(1))
        }
    }
}
