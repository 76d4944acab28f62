package diagnostics

/**
 * The Java heap of the process, in KB, as one line for the log.
 */
object MemoryReport {
    fun build(): String {
        val runtime = Runtime.getRuntime()
        val used = (runtime.totalMemory() - runtime.freeMemory()) / 1024
        return "memory: used=${used}KB, total=${runtime.totalMemory() / 1024}KB, max=${runtime.maxMemory() / 1024}KB"
    }
}
