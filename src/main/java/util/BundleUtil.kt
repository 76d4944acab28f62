/*
 * A null bundle or missing string throws IllegalStateException naming the key.
 */
package util

import android.os.Bundle

object BundleUtil {
    @JvmStatic
    fun requireString(bundle: Bundle?, key: String): String {
        return checkNotNull(bundle?.getString(key)) { "Missing string extra: $key" }
    }
}
