/*
 * Under Robolectric's xhdpi qualifier, checks that DisplayInfo's density index maps to the name
 * "xhdpi" and its dpi to a scale of 2 in ScreenDensity. xhdpi is 320 dpi, and 320 over the 160
 * baseline gives 2. AppHolder is attached first so DisplayInfo has an application.
 */
package display

import core.AppHolder
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import rs.lib.mp.pixi.ScreenDensity

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class DisplayInfoTest {
    @Before
    fun attach() {
        AppHolder.attach(RuntimeEnvironment.getApplication())
    }

    @Test
    @Config(qualifiers = "xhdpi")
    fun densityIndexNamesTheScreensBucket() {
        assertEquals("xhdpi", ScreenDensity.instance.getName(DisplayInfo.getDensityIndex()))
        assertEquals(2f, ScreenDensity.instance.getScale(DisplayInfo.getDpi()))
    }
}
