/*
 * Converts an Android Bundle to a map with BundleReader.toMap and wraps the map in Bundle2. It
 * checks that a string passes through unchanged, that a missing key gives the supplied default or
 * null when no default is given, and that a nested Bundle becomes a nested map of its values.
 */
package bundleutil

import android.os.Bundle
import common.Bundle2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class BundleReaderTest {
    @Test
    fun screenArgumentsCrossIntoBundle2() {
        val bundle = Bundle()
        bundle.putString("categoryItem", "[1]")
        bundle.putBundle("nested", Bundle().apply { putInt("n", 2) })

        val map = BundleReader.toMap(bundle)
        val data = Bundle2(map)

        assertEquals("[1]", data.getString("categoryItem", "[]"))
        assertEquals("[]", data.getString("missing", "[]"))
        assertNull(data.getString("missing"))
        assertEquals(mapOf("n" to 2), map["nested"])
    }
}
