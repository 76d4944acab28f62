package yo.lib.mp.model.location

/**
 * Location ids: a geonames id is "gn:" and the number; ids of other kinds ("#home", station ids
 * with their own prefix) stay as they are.
 */
object LocationId {
    private const val GN_PREFIX = "gn:"

    @JvmStatic
    fun normalizeId(id: String): String {
        if (id.isNotEmpty() && id.all { it.isDigit() }) return GN_PREFIX + id
        return id
    }

    /**
     * Null for null and for an id that cannot be normalized: neither a geonames id nor a "#" id.
     */
    @JvmStatic
    fun normalizeIdOrNull(id: String?): String? =
        if (id == null) null else normalizeId(id).takeIf { it.startsWith("#") || it.matches(Regex("gn:\\d+")) }

    @JvmStatic
    fun normalizeIdNotNull(id: String?): String = normalizeId(checkNotNull(id))

    /**
     * The id without its "gn:" prefix.
     */
    @JvmStatic
    fun stripGn(id: String): String = id.removePrefix(GN_PREFIX)

    @JvmStatic
    fun stripGnOrNull(id: String?): String? = if (id == null) null else stripGn(id)
}
