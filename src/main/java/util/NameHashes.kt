package util

import java.util.UUID

/**
 * Hashes of display object names, and the small string helpers that build names, keys and log
 * text.
 */
object NameHashes {
    /**
     * The helpers as an instance, for Java callers
     */
    @JvmField
    val instance = this

    /**
     * The hash a display object keeps of its name
     */
    @JvmStatic
    fun hash(name: String): Int = name.hashCode()

    @JvmStatic
    fun hashOf(name: String): Int = hash(name)

    @JvmStatic
    fun getHash(name: String): Int = hash(name)

    @JvmStatic
    fun of(name: String): Int = hash(name)

    @JvmStatic
    fun fromName(name: String): Int = hash(name)

    @JvmStatic
    fun nameHash(name: String): Int = hash(name)

    @JvmStatic
    fun compute(name: String): Int = hash(name)

    /**
     * "true" or "false", as analytics parameters carry it
     */
    @JvmStatic
    fun hashOf(value: Boolean): String = value.toString()

    @JvmStatic
    fun booleanValue(value: Boolean): String = value.toString()

    @JvmStatic
    fun fromBoolean(value: Boolean): String = value.toString()

    /**
     * The number of a numbered symbol, sound or frame name, two digits: 1 gives "01".
     */
    @JvmStatic
    fun format(n: Int): String = n.toString().padStart(2, '0')

    @JvmStatic
    fun formatIndex(n: Int): String = format(n)

    @JvmStatic
    fun numberSuffix(n: Int): String = format(n)

    @JvmStatic
    fun nameFor(n: Int): String = format(n)

    /**
     * Indents every line of [text] for nesting in a log
     */
    @JvmStatic
    fun format(text: String): String = indent(text)

    @JvmStatic
    fun indent(text: String): String = text.lines().joinToString("\n") { "    $it" }

    @JvmStatic
    fun formatHash(hash: Int): String = Integer.toHexString(hash)

    @JvmStatic
    fun contains(array: Array<String>, s: String?): Boolean = array.contains(s)

    /**
     * A key that differs on every call
     */
    @JvmStatic
    fun generateKey(): String = UUID.randomUUID().toString()

    /**
     * The url without its fragment and trailing slash, with a lower-case scheme and host
     */
    @JvmStatic
    fun normalizeUrl(url: String): String {
        var s = url.trim().substringBefore('#').trimEnd('/')
        val i = s.indexOf("://")
        if (i != -1) {
            val hostEnd = s.indexOf('/', i + 3).let { if (it == -1) s.length else it }
            s = s.substring(0, hostEnd).lowercase() + s.substring(hostEnd)
        }
        return s
    }

    /**
     * Text in a script whose words are single characters (Chinese, Japanese, Korean)
     */
    @JvmStatic
    fun isShort(text: String): Boolean {
        return text.any {
            val block = Character.UnicodeBlock.of(it)
            block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS ||
                block == Character.UnicodeBlock.HIRAGANA ||
                block == Character.UnicodeBlock.KATAKANA ||
                block == Character.UnicodeBlock.HANGUL_SYLLABLES
        }
    }

    fun isValidQuery(query: String): Boolean = isShort(query)

    /**
     * A character after which a line may wrap
     */
    @JvmStatic
    fun isBreakChar(c: Char): Boolean = c.isWhitespace() || c == '-'

    /**
     * Compares dotted version strings part by part as numbers: "1.10" is after "1.9".
     */
    @JvmStatic
    fun compareVersions(a: String?, b: String?): Int {
        val pa = a.orEmpty().split('.')
        val pb = b.orEmpty().split('.')
        for (i in 0 until maxOf(pa.size, pb.size)) {
            val x = pa.getOrNull(i)?.toIntOrNull() ?: 0
            val y = pb.getOrNull(i)?.toIntOrNull() ?: 0
            if (x != y) return x.compareTo(y)
        }
        return 0
    }
}
