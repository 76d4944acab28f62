/*
 * Hosts the main settings screen: once the host is ready, the volume keys control the music
 * stream, and a SettingsFragment built from R.xml.settings becomes the content. The fragment gets
 * its MainSettingsScreen model from a ViewModelProvider and links the "sound" int item to a
 * SoundPreference in both directions. Clicks are routed by preference key. Some keys finish the
 * activity with a numeric result code for the caller, and the rest open sub-screens. Three of
 * those sub-screens are started for a result, and onActivityResult passes certain of their result
 * codes on as this activity's own result before finishing.
 */
package yo.host.ui.options

import android.content.Intent
import android.media.AudioManager
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.preference.Preference
import app.host.HostActivity
import app.host3.Host
import app.preference.IntPreference
import app.preference.Preference2
import app.settings.MainSettingsScreen
import app.settings.SettingsScreen
import app.settings2.SettingsBaseFragment
import app.activity.ActivityUtils
import billing.SubscriptionIntents
import core.DebugFlags
import yo.app.R
import yo.host.ui.alarm.AlarmListActivity
import yo.wallpaper.WallpaperSettingsActivity as WallpaperSettingsActivityForApp

class SettingsActivity : HostActivity(Host.hostConfig, android.R.id.content){

    override fun onHostReady(savedInstanceState: Bundle?) {
        // volumeControlStream makes the hardware volume keys adjust the music stream while this
        // activity is in front.
        volumeControlStream = AudioManager.STREAM_MUSIC
    }

    override fun createFragment(savedInstanceState: Bundle?): Fragment {
        return SettingsFragment()
    }

    class SettingsFragment : SettingsBaseFragment(R.xml.settings) {

        override fun createSettingsModel(): SettingsScreen {
            // The provider is scoped to this fragment, so the same MainSettingsScreen survives
            // configuration changes while the fragment's store lives; the callback lambda captures
            // this fragment instance.
            val result = ViewModelProvider(this).get(MainSettingsScreen::class.java)
            result.setCallback {
                openSubscriptionScreen()
            }
            return result
        }

        private fun openSubscriptionScreen() {
            val activity = requireActivity()
            ActivityUtils.startSubscriptionFlow(activity, 0, -1)
        }

        /**
         * Only an IntPreference with id "sound" is handled. Its bound Preference must be a
         * SoundPreference, otherwise the cast throws ClassCastException. The model value seeds the
         * slider, and the listener writes changes back.
         */
        override fun onBindItem(pref: Preference, item: Preference2) {
            if (item is IntPreference && item.id == "sound") {
                val pref = pref as SoundPreference
                pref.setSavedProgress(item.valueEvent.value)
                pref.setOnPreferenceChangeListener { preference: Preference, newValue: Any? ->
                    onSoundChanged(item, preference, newValue)
                }
            }
        }

        private fun onSoundChanged(item: Preference2, preference: Preference, newValue: Any?): Boolean {
            val item = item as IntPreference
            // newValue is the Int that SoundPreference passes on release. Returning true tells the
            // Preference framework the change is accepted.
            item.valueEvent.value = newValue as Int
            return true
        }

        /**
         * Two when blocks split purchase and result keys from navigation keys. Each matched key
         * returns true to mark the click as handled; any other key falls through to false.
         */
        override fun onPreferenceTreeClick(preference: Preference): Boolean {
            val key = preference.key
            val a = requireActivity()
            var intent: Intent? = null
            when (key) {
                "get_full_version" -> {
                    // The result must be set before finish() so the caller receives code 1; keys
                    // "download_new_version" (9) and "rate" (10) follow the same pattern.
                    a.setResult(1)
                    a.finish()
                    return true
                }
                "download_new_version" -> {
                    a.setResult(9)
                    a.finish()
                    return true
                }
                "subscription" -> {
                    intent = ActivityUtils.subscriptionIntent(a, 0)
                    startActivity(intent)
                    return true
                }
                "subscription_settings" -> {
                    intent = SubscriptionIntents.create(a)
                    startActivity(intent)
                    return true
                }
                "subscription_for_people" -> {
                    // Builds the same intent as the "subscription" key, so both items open the
                    // same screen.
                    intent = ActivityUtils.subscriptionIntent(a, 0)
                    startActivity(intent)
                    return true
                }
            }
            when (key) {
                "alarm_clock" -> {
                    AlarmListActivity.start(a)
                    return true
                }

                "weather" -> {
                    intent = Intent(a, WeatherSettingsActivity::class.java)
                    // With FLAG_ACTIVITY_CLEAR_TOP, an existing instance of the target in the task
                    // is brought forward and the activities above it are cleared, instead of a
                    // second copy being stacked.
                    intent.flags = intent.flags or Intent.FLAG_ACTIVITY_CLEAR_TOP
                    // Started for a result so that onActivityResult can react to
                    // REQUEST_WEATHER_SETTINGS.
                    startActivityForResult(intent, REQUEST_WEATHER_SETTINGS)
                    return true
                }
                "wallpaper" -> {
                    intent = Intent(a, WallpaperSettingsActivityForApp::class.java)
                    intent.putExtra("inApp", true)
                    intent.flags = intent.flags or Intent.FLAG_ACTIVITY_CLEAR_TOP
                    startActivityForResult(intent, REQUEST_WALLPAPER_CHOOSER)
                    return true
                }
                "widgets" -> {
                    // Unlike the other sub-screens, this one is started without
                    // FLAG_ACTIVITY_CLEAR_TOP.
                    intent = Intent(a, WidgetSettingsActivity::class.java)
                    startActivity(intent)
                    return true

                }
                "notification" -> {
                    intent = Intent(a, NotificationSettingsActivity::class.java)
                    intent.flags = intent.flags or Intent.FLAG_ACTIVITY_CLEAR_TOP
                    startActivity(intent)
                    return true
                }
                "rate" -> {
                    a.setResult(10)
                    a.finish()
                    return true
                }
                "about" -> {
                    intent = Intent(a, AboutActivity::class.java)
                    intent.flags = intent.flags or Intent.FLAG_ACTIVITY_CLEAR_TOP
                    startActivity(intent)
                    return true
                }
                "advanced" -> {
                    intent = Intent(a, AdvancedActivity::class.java)
                    intent.flags = intent.flags or Intent.FLAG_ACTIVITY_CLEAR_TOP
                    startActivityForResult(intent, REQUEST_SETTINGS)
                    return true
                }
                "units" -> {
                    intent = Intent(a, UnitsSettingsActivity::class.java)
                    intent.flags = intent.flags or Intent.FLAG_ACTIVITY_CLEAR_TOP
                    startActivity(intent)
                    return true
                }
                "debug" -> {
                    intent = Intent(a, DebugSettingsActivity::class.java)
                    intent.flags = intent.flags or Intent.FLAG_ACTIVITY_CLEAR_TOP
                    startActivity(intent)
                    return true
                }
            }
            return false
        }

        override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
            val a = requireActivity() as HostActivity
            // Results are dropped while the host activity is not async-ready, so no result is
            // forwarded in that state.
            if (!a.isAsyncAccessReady) {
                return
            }
            when (requestCode) {
                // Examples: Advanced returning 5 or 8 is forwarded unchanged, wallpaper returning
                // 7 is forwarded, and weather returning 1 becomes result 11. Any other combination
                // leaves the activity open.
                REQUEST_SETTINGS -> when (resultCode) {
                    5,
                    8 -> {
                        a.setResult(resultCode)
                        a.finish()
                    }
                }
                REQUEST_WALLPAPER_CHOOSER -> if (resultCode == 7) {
                    a.setResult(resultCode)
                    a.finish()
                }
                REQUEST_WEATHER_SETTINGS -> if (resultCode == 1) {
                    a.setResult(11)
                    a.finish()
                }
                else -> {}
            }
        }
    }

    companion object {
        private val debugEnabled = DebugFlags.isDebug
        /**
         * Request codes only need to differ from one another so that onActivityResult can tell
         * which sub-screen replied.
         */
        private const val REQUEST_SETTINGS = 1
        private const val REQUEST_WEATHER_SETTINGS = 4
        private const val REQUEST_WALLPAPER_CHOOSER = 3
    }
}
