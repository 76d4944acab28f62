package utils

import android.os.Bundle
import bundleutil.BundleReader

/**
 * The bundle's values by key, as a screen's arguments.
 */
fun Bundle.toArgumentMap(): Map<String, Any?> = BundleReader.toMap(this)
