/*
 * Checks that switching the umbrella reminder off on the notification settings screen is stored.
 * Fresh Options are loaded through the local server, the screen is built, the umbrella switch is
 * clicked and the activity is torn down. A second fresh Options load must then bring back the
 * stored off state over an in-memory value set on.
 */
package yo.host.ui.options

import android.os.Looper
import androidx.preference.SwitchPreferenceCompat
import app.host3.Host
import notifications.NotificationOptions
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import yo.lib.mp.model.LocalServerRule
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.Options

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class NotificationSettingsActivityTest {
    @get:Rule
    val local = LocalServerRule()

    @Test
    fun theUmbrellaReminderTurnedOffStaysOffAfterARestart() {
        YoModel.options = Options()
        // The rule runs the options load task to completion so the screen reads loaded options;
        // checkNotNull fails if there is no load task.
        local.run(checkNotNull(YoModel.options.loadTask))
        Host.attachApplication(RuntimeEnvironment.getApplication())
        if (!Host.isLoadFinished) Host.onLoadFinished()
        val controller = Robolectric.buildActivity(NotificationSettingsActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idle()
        val fragment = controller.get().supportFragmentManager.findFragmentById(android.R.id.content) as NotificationSettingsActivity.PreferencesFragment
        checkNotNull(fragment.findPreference<SwitchPreferenceCompat>("umbrella")).performClick()
        // Pause, stop and destroy run before the reload, so anything tied to those lifecycle steps
        // has happened.
        controller.pause().stop().destroy()

        // a new process starts with the reminder on and reads the stored options
        NotificationOptions.umbrella.setEnabled(true)
        // If this load did not read the stored options, isEnabled would still show the true set
        // just above, and the check would fail.
        YoModel.options = Options()
        local.run(checkNotNull(YoModel.options.loadTask))
        assertFalse(NotificationOptions.umbrella.isEnabled)
    }
}
