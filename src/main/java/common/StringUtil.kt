package common

object StringUtil {
    /**
     * Joins keys and values that alternate in [pairs]: "a=", "1", "b=", "2" gives "a=1, b=2".
     */
    fun buildStringFromKeyValuePair(pairs: Array<String>): String =
        pairs.toList().chunked(2).joinToString(", ") { it.joinToString("") }
}
