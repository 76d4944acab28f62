package bundleutil

import android.os.Bundle

/**
 * Reads Android Bundles into plain maps, so the shared code can use them.
 */
object BundleReader {
    /**
     * Every key with its value; a nested Bundle becomes a nested map.
     */
    @JvmStatic
    fun toMap(bundle: Bundle): Map<String, Any?> {
        val result = HashMap<String, Any?>()
        for (key in bundle.keySet()) {
            @Suppress("DEPRECATION")
            val value = bundle.get(key)
            result[key] = if (value is Bundle) toMap(value) else value
        }
        return result
    }

    @JvmStatic
    fun read(bundle: Bundle): Map<String, Any?> = toMap(bundle)

    @JvmStatic
    fun getString(bundle: Bundle, key: String): String? = bundle.getString(key)
}
