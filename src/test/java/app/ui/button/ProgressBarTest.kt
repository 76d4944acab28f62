/*
 * Checks that ProgressBar's fill, its second child, is sized to the given percent of the bar's
 * width after validate, and goes no further than the full width.
 */
package app.ui.button

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import rs.lib.mp.pixi.Rectangle

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ProgressBarTest {
    @Test
    fun fillCoversThePercentOfTheWidthAndStopsAtTheEnd() {
        val bar = ProgressBar()
        bar.setSize(200f, 8f)
        // 25 % of 200 is 50.
        bar.setPercent(25f)
        bar.validate()
        assertEquals(50f, (bar.children[1] as Rectangle).width)
        // 130 % would be 260, but the fill stops at 200.
        bar.setPercent(130f)
        bar.validate()
        assertEquals(200f, (bar.children[1] as Rectangle).width)
    }
}
