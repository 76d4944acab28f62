/*
 * Extension shorthands that hand a Bundle to BundleReader or a map to BundleWriter.
 */
package bundleutil

import android.os.Bundle

fun Bundle.toMap(): Map<String, Any?> = BundleReader.toMap(this)

fun Map<String, Any?>.toBundle(): Bundle = BundleWriter.fromMap(this)
