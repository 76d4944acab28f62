/*
 * Unit tests of IntentParser on plain Intents. A VIEW link to /weather yields its location_id and
 * leaves showDefault false. A launcher MAIN intent allows the interstitial, while a MAIN intent
 * with a time extra does not. A location_id without the "gn:" prefix makes parseIntent throw
 * IllegalStateException.
 */
package app.main

import android.app.Application
import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class IntentParserTest {
    @Test
    fun weatherLinkGivesItsLocation() {
        val parser = IntentParser()
        parser.parseIntent(Intent(Intent.ACTION_VIEW, Uri.parse("http://localhost/weather?location_id=gn:2643743")))
        assertEquals("gn:2643743", parser.locationId)
        assertFalse(parser.showDefault)
    }

    @Test
    fun plainLaunchShowsTheDefaultViewAndAMomentDoesNot() {
        val plain = IntentParser()
        plain.parseIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER))
        assertTrue(plain.isInterstitialAllowed)
        val moment = IntentParser()
        // This intent carries the "time" extra and no launcher category.
        moment.parseIntent(Intent(Intent.ACTION_MAIN).putExtra("time", "15:00"))
        assertFalse(moment.isInterstitialAllowed)
    }

    /**
     * The test passes only if parseIntent throws IllegalStateException.
     */
    @Test(expected = IllegalStateException::class)
    fun weatherLinkWithoutGeonamesIdIsRejected() {
        IntentParser().parseIntent(Intent(Intent.ACTION_VIEW, Uri.parse("http://localhost/weather?location_id=2643743")))
    }
}
