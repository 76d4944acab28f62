package platform

/**
 * The last lines written to the app's log, oldest first, for error reports.
 */
object LogHistory {
    private const val MAX_LINES = 200

    private val lines = ArrayDeque<String>()

    val text: String
        get() = synchronized(lines) { lines.joinToString("\n") }

    fun add(line: String) {
        synchronized(lines) {
            if (lines.size == MAX_LINES) lines.removeFirst()
            lines.addLast(line)
        }
    }
}
