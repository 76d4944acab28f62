package app.text

/**
 * String helpers for Java and Kotlin callers alike
 */
object StringUtils {
    @JvmStatic
    fun replace(s: String, oldValue: String, newValue: String): String = s.replace(oldValue, newValue)

    @JvmStatic
    fun trim(s: CharSequence): CharSequence = s.trim()

    @JvmStatic
    fun trimIndent(s: String): String = s.trimIndent()

    /**
     * Runs of white space, line breaks included, become one space: a log line of its own.
     */
    @JvmStatic
    fun normalize(s: String): String = s.trim().replace(Regex("\\s+"), " ")

    @JvmStatic
    fun toBytes(s: String): ByteArray = s.toByteArray(Charsets.UTF_8)
}
