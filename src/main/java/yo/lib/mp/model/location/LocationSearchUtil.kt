/*
 * Returns the minimum location search length: 1 when NameHashes.isShort(text) holds, otherwise 2.
 */
package yo.lib.mp.model.location

import util.NameHashes

/**
 * Helpers for location search.
 */
object LocationSearchUtil {
    private const val MIN_SEARCH_LENGTH = 2

    public fun getMinSearchLength(text: String): Int {
        return if (NameHashes.isShort(text)) 1 else MIN_SEARCH_LENGTH
    }
}
