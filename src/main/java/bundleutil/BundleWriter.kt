/*
 * Builds a fresh Bundle from a map by writing each entry with the put method matching its runtime
 * type, recursing for nested maps, so BundleReader.toMap can read it back as an equal map of plain
 * values.
 */
package bundleutil

import android.os.Bundle
import java.io.Serializable

/**
 * Writes plain maps into Android Bundles; the inverse of [BundleReader].
 */
object BundleWriter {
    @JvmStatic
    fun fromMap(map: Map<String, Any?>): Bundle {
        val bundle = Bundle()
        write(map, bundle)
        return bundle
    }

    /**
     * Puts every entry into [bundle]; a nested map becomes a nested Bundle.
     */
    @JvmStatic
    fun write(map: Map<String, Any?>, bundle: Bundle) {
        for ((key, value) in map) {
            // Order matters: String, the boxed numbers and HashMap are all Serializable, so the
            // typed branches must come before the Serializable one or they would be stored as
            // serialized objects.
            @Suppress("UNCHECKED_CAST")
            when (value) {
                // Keeps the key present with a null value, which reads back as null.
                null -> bundle.putString(key, null)
                is String -> bundle.putString(key, value)
                is Boolean -> bundle.putBoolean(key, value)
                is Int -> bundle.putInt(key, value)
                is Long -> bundle.putLong(key, value)
                is Float -> bundle.putFloat(key, value)
                is Double -> bundle.putDouble(key, value)
                is Bundle -> bundle.putBundle(key, value)
                is Map<*, *> -> bundle.putBundle(key, fromMap(value as Map<String, Any?>))
                is Serializable -> bundle.putSerializable(key, value)
                else -> throw IllegalArgumentException("Unsupported value for $key: ${value.javaClass.name}")
            }
        }
    }
}
