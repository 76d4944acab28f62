/*
 * Checks that BuildFlags sorts the device by smallest screen width: Robolectric's sw360dp
 * qualifier gives a phone and sw600dp gives a tablet, and in each case the other flag is false.
 * AppHolder is attached before each test so the application is available to BuildFlags.
 */
package build

import core.AppHolder
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class BuildFlagsTest {
    @Before
    fun attach() {
        AppHolder.attach(RuntimeEnvironment.getApplication())
    }

    @Test
    @Config(qualifiers = "sw360dp")
    fun aNarrowScreenIsAPhone() {
        assertTrue(BuildFlags.isPhone())
        assertFalse(BuildFlags.isTablet())
    }

    @Test
    @Config(qualifiers = "sw600dp")
    fun aScreenOf600dpIsATablet() {
        assertTrue(BuildFlags.isTablet())
        assertFalse(BuildFlags.isPhone())
    }
}
