package yo.host.ui.options

import android.app.AlarmManager
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreferenceCompat
import app.host3.Host
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import yo.activity.MainScreenRun.Companion.idleUntil
import yo.lib.mp.model.LocalServerRule
import yo.lib.mp.model.YoModel
import yo.notification.valrefen.CheckAlarmReceiver

@RunWith(RobolectricTestRunner::class)
class NotificationSettingsActivityTest {
    @get:Rule
    val local = LocalServerRule()

    /** The sudden warming or cooling warning switched off in the settings checks no more. */
    @Test
    fun theLeapWarningSwitchedOffStopsItsCheck() {
        val app = RuntimeEnvironment.getApplication()
        idleUntil { Host.isLoadFinished }
        local.fixHome("gn:2643743")
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        val checkAlarm = { alarms.scheduledAlarms.any { shadowOf(it.operation).savedIntent.component?.className == CheckAlarmReceiver::class.java.name } }
        idleUntil { checkAlarm() }
        // The changes made so far are saved.
        YoModel.options.apply()
        assertTrue(checkAlarm())

        val screen = Robolectric.buildActivity(NotificationSettingsActivity::class.java).setup()
        val fragment = screen.get().supportFragmentManager.fragments.first { it is PreferenceFragmentCompat } as PreferenceFragmentCompat
        fragment.findPreference<SwitchPreferenceCompat>("temperature_leap")!!.performClick()
        idleUntil { !checkAlarm() }

        assertFalse(checkAlarm())
    }
}
