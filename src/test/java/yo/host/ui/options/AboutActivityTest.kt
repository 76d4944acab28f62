/*
 * Attaches the Robolectric application to AppHolder and finishes the host load, then opens the
 * about screen. Its content view's first child must be a TextView whose text starts with the app
 * name line and a version label.
 */
package yo.host.ui.options

import android.widget.TextView
import app.host3.Host
import core.AppHolder
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AboutActivityTest {
    @Test
    fun showsTheAppNameAndVersion() {
        AppHolder.attach(RuntimeEnvironment.getApplication())
        // The guard stops onLoadFinished from running twice once the shared host load has already
        // finished.
        if (!Host.isLoadFinished) Host.onLoadFinished()
        val activity = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        val content = activity.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as TextView
        assertTrue(content.text.startsWith("Weather\nVersion: "))
    }
}
