package yo.activity

import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import time.TimeUtils
import yo.lib.mp.model.LocalServerRule
import yo.lib.mp.model.location.EasterDateFinder
import java.util.Calendar

/**
 * On Easter Sunday the main screen starts the egg hunt as it opens the landscape.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MainThreadGlSurface::class, Es3Gles::class])
class EasterEggHuntTest {
    @get:Rule
    val local = LocalServerRule()

    @After
    fun tearDown() {
        TimeUtils.setCurrentTime(0L)
    }

    @Test
    fun onEasterSundayTheMainScreenStartsTheEggHunt() {
        // Easter Sunday of this year, as the app's table has it, at home in Mexico City.
        TimeUtils.setCurrentTime(EasterDateFinder.find(Calendar.getInstance().get(Calendar.YEAR), true))
        val run = MainScreenRun()
        assertTrue(run.fragment.win.glView.landscapeHost.landscapeNest.context.eggHuntModel.isEnabled())
        run.finish()
    }
}
