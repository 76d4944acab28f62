package yo.tv

import android.content.Intent
import android.net.Uri
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import yo.activity.Es3Gles
import yo.activity.MainScreenRun.Companion.idleUntil
import yo.activity.MainThreadGlSurface
import yo.lib.mp.model.LocalServerRule
import java.time.Duration

/**
 * A search suggestion carries the place's raw geonames id; the TV screen selects the place once,
 * and the wait screen's fade runs to its end.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MainThreadGlSurface::class, Es3Gles::class], qualifiers = "land-television")
class TvSuggestionWaitScreenTest {
    @get:Rule
    val local = LocalServerRule()

    @Test
    fun aSuggestionSelectsItsPlaceOnceAndTheWaitScreenFadesToItsEnd() {
        val controller = Robolectric.buildActivity(TvActivity::class.java, Intent(Intent.ACTION_MAIN)).setup()
        try {
            val win = (controller.get().supportFragmentManager.fragments.single() as TvFragmentController).tvFragment.getWindow2()
            idleUntil { win.isLandscapeLoaded && win.sceneModel.location.info != null }
            controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("{\"geoname_id\":\"2988507\",\"name\":\"Paris\"}")))
            idleUntil { win.sceneModel.location.info?.name == "Paris" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
            assertEquals(listOf<String>(), ShadowLog.getLogsForTag("Crashlytics").mapNotNull { it.throwable?.message }.filter { it.startsWith("unexpected condition") })
            assertEquals("gn:2988507", win.sceneModel.location.id)
        } finally {
            controller.pause().stop().destroy()
        }
    }
}
