/*
 * Holds the ids of built-in landscapes, all sharing the "com.yowindow." prefix, and helpers for
 * working with them. IDS is the public list. oldIdToNewId translates through a small legacy table
 * and leaves unknown ids unchanged. findShortId removes the prefix, and isNative tests for it.
 */
package yo.lib.mp.model.landscape

import core.DebugFlags

object NativeLandscapeIds {
    const val NATIVE_ID_PREFIX = "com.yowindow."

    const val ID_LANDSCAPE_VILLAGE ="com.yowindow.village2"
    const val ID_LANDSCAPE_CLASSIC ="com.yowindow.village"
    const val ID_LANDSCAPE_OCEAN ="com.yowindow.ocean"
    const val ID_LANDSCAPE_STATION ="com.yowindow.station"
    const val ID_LANDSCAPE_TOWN ="com.yowindow.town"
    const val ID_LANDSCAPE_VALLEY ="com.yowindow.valley"
    const val ID_LANDSCAPE_AIRPORT ="com.yowindow.airport"
    const val ID_LANDSCAPE_SKY ="com.yowindow.sky"
    const val ID_LANDSCAPE_SEASIDE ="com.yowindow.seaside"
    const val ID_LANDSCAPE_AMERICANA ="com.yowindow.americana"
    const val ID_LANDSCAPE_ORIENTAL ="com.yowindow.oriental"

    private val releaseIds = arrayOf(
            ID_LANDSCAPE_CLASSIC,
            ID_LANDSCAPE_VILLAGE,
            ID_LANDSCAPE_OCEAN,
            ID_LANDSCAPE_STATION,
            ID_LANDSCAPE_TOWN,
            ID_LANDSCAPE_VALLEY,
            ID_LANDSCAPE_AIRPORT,
            ID_LANDSCAPE_SKY,
            ID_LANDSCAPE_SEASIDE,
            ID_LANDSCAPE_AMERICANA,
            ID_LANDSCAPE_ORIENTAL)

    @JvmField
    val IDS: Array<String> = if (!DebugFlags.debug) {
        arrayOf(*releaseIds)
    } else {
        val result = ArrayList<String>()
        result.addAll(releaseIds)
        result.toTypedArray()
    }

    /**
     * Two entries rename ids: classic to "com.yowindow.classic" and village2 to classic. Because
     * each id is looked up once, village2 becomes "com.yowindow.village" and not
     * "com.yowindow.classic".
     */
    private val legacyMap = mapOf(
            ID_LANDSCAPE_CLASSIC to "com.yowindow.classic",
            ID_LANDSCAPE_VILLAGE to ID_LANDSCAPE_CLASSIC
    )

    fun oldIdToNewId(landscapeId: String): String {
        return legacyMap[landscapeId] ?: landscapeId
    }

    /**
     * The prefix only has to appear somewhere in fullId. The result is everything after the
     * prefix's length, so "com.yowindow.ocean" gives "ocean"; an id without the prefix throws
     * RuntimeException.
     */
    @JvmStatic
    fun findShortId(fullId: String): String {
        if (fullId.indexOf("com.yowindow.") == -1) {
            throw RuntimeException("fullId must start with native landscape prefix")
        }
        var result = fullId.substring("com.yowindow.".length)
        return result
    }

    /**
     * Unlike findShortId, this requires the prefix at position 0. Null gives false.
     */
    @JvmStatic
    fun isNative(id: String?): Boolean {
        return id != null && id.indexOf("com.yowindow.") == 0
    }

}
