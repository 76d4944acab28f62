/*
 * Checks that LightEffect shows or hides the display container it is given from two inputs: the
 * LampSwitch set with setLight and the boolean passed with setColorTransform. The garland is
 * visible only while the lamp is on and that flag is true. It hides again as soon as the flag
 * turns false.
 */
package app.lighting

import android.app.Application
import color.ColorTransforms
import lamp.LampSwitch
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import rs.lib.mp.pixi.DisplayContainer
import time.Ticker

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LightEffectTest {
    @Test
    fun garlandShowsOnlyWhileTheLampIsOnAndTheLightIsEnabled() {
        val garland = DisplayContainer()
        garland.addChild(DisplayContainer())
        val effect = LightEffect(garland, Ticker())
        val lamp = LampSwitch()
        effect.setLight(lamp)
        effect.setColorTransform(ColorTransforms.createColorTransform(), true)
        // The flag is true but the lamp starts off, so the garland stays hidden.
        assertFalse(garland.isVisible)

        lamp.setOn(true)
        assertTrue(garland.isVisible)

        effect.setColorTransform(ColorTransforms.createColorTransform(), false)
        assertFalse(garland.isVisible)
    }
}
