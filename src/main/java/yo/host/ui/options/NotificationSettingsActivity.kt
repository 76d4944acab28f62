/*
 * Hosts a notification preference screen in the activity's content view. On creation
 * PreferencesFragment loads the XML preferences, localizes them and hides those that do not apply
 * to the SDK level. On each start it copies NotificationOptions into the controls, then checks
 * whether notifications as a whole and each mapped channel are enabled, showing alert rows with an
 * action wherever they are not. Switch clicks, theme changes and pausing all run applySettings,
 * which writes every control still present back to NotificationOptions, notifies the ongoing
 * notification service and applies YoModel.options. On API 33 and later, enabling notifications
 * goes through a POST_NOTIFICATIONS request whose result comes back through permissionCallback.
 */
package yo.host.ui.options

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceScreen
import androidx.preference.SwitchPreferenceCompat
import landscape.storage.PermissionCallback
import app.host3.Host
import app.host.HostActivity
import i18n.Localizer
import core.Log
import notifications.NotificationOptions
import permissionui.PermissionRequester
import build.BuildFlags
import app.settings2.BasePreferenceFragment
import yo.app.R
import yo.lib.mp.model.YoModel

class NotificationSettingsActivity : HostActivity(Host.instance, android.R.id.content) {
    /**
     * Left empty because the whole UI comes from the fragment that createFragment returns.
     */
    override fun onHostReady(
        savedInstanceState: Bundle?,
    ) {
    }

    override fun createFragment(savedInstanceState: Bundle?): Fragment {
        return PreferencesFragment()
    }

    class PreferencesFragment : BasePreferenceFragment() {
        /**
         * True below API 29; it decides whether the "view" and "theme" preferences are visible.
         */
        private val isLegacySdk = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
        /**
         * Maps a notification channel id (the key) to the preference key it gates (the value);
         * each value also has an alert row keyed "alert_" plus the value. For example, when the
         * "warnings" channel is off, the "umbrella" switch is disabled and "alert_umbrella" is
         * shown.
         */
        private val alertKeyMap = hashMapOf(
            "landscapes" to "enable_landscape_notification",
            "temperature_notification" to "temperature_leap",
            "warnings" to "umbrella",
            "prima" to "show"
        )

        /**
         * Bound to this fragment and disposed in onDestroy.
         */
        private val permissionHelper = PermissionRequester(this)

        /**
         * Alerts are recomputed and the ongoing notification service is told in every case. Help
         * is shown when the results are empty, which Android reports for an interrupted request,
         * or when the first result is a denial. Only the first result is read because
         * requestPostNotifications asks for one permission.
         */
        private val permissionCallback = object : PermissionCallback {
            override fun onPermissionResult(grantResults: IntArray) {
                updateAlerts()
                Host.shared.ongoingNotificationService?.onPermissionGranted()
                if (grantResults.isEmpty()) {
                    Log.i("onPostNotificationPermissionCallback(), grantResults are empty")
                    showNotificationHelp()
                    return
                }
                val resultCode = grantResults[0]
                Log.i("onPostNotificationPermissionCallback(), resultCode=$resultCode")
                if (resultCode == PackageManager.PERMISSION_DENIED) {
                    showNotificationHelp()
                }
            }
        }

        override fun onSettingsCreate(savedInstanceState: Bundle?) {
            addPreferencesFromResource(R.xml.notification_settings)
            // Runs right after inflation, so the alert rows and enabled states are set before the
            // first onStart repeats this check.
            updateAlerts()
            val root = findPreference<PreferenceScreen>("root")!!
            val showPreference = findPreference<Preference>("show")!!
            showPreference.setTitle(Localizer.get("Ongoing notification"))
            val sdkInt = Build.VERSION.SDK_INT
            // From API 26 the ongoing switch also gets a summary describing the status bar
            // temperature.
            if (sdkInt >= Build.VERSION_CODES.O) {
                showPreference.setSummary(Localizer.get("Temperature in Status Bar"))
            }
            val showForecastPreference = findPreference<Preference>("show_forecast")!!
            showForecastPreference.setTitle(Localizer.get("Weather forecast"))
            val licenseManager = YoModel.licenseManager
            // Free licences only get a summary on the forecast switch; the switch itself stays in
            // place.
            if (licenseManager.isFree()) {
                showForecastPreference.setSummary(Localizer.get("Available in Full Version"))
            }
            val showOnLockScreenPreference = findPreference<Preference>("show_on_lock_screen")!!
            showOnLockScreenPreference.setTitle(Localizer.get("Show on Lock Screen"))

            val showTemperaturePreference = findPreference<Preference>("show_temperature_in_status_bar")!!
            showTemperaturePreference.setTitle(Localizer.get("Temperature in Status Bar"))
            showTemperaturePreference.setSummary(Localizer.get("Show temperature for \"Home\" location"))
            // From API 26 the separate status bar temperature switch is removed from its parent.
            // Later lookups of that key then return null, which is why loadSettings, applySettings
            // and setStatusItemsEnabled null-check it.
            if (sdkInt >= Build.VERSION_CODES.O) {
                val screen = checkNotNull(showTemperaturePreference.getParent())
                screen.removePreference(showTemperaturePreference)
            }

            val warningsPreference = findPreference<Preference>("warnings")!!
            warningsPreference.setTitle(Localizer.get("Warnings"))

            val umbrellaPreference = findPreference<Preference>("umbrella")!!
            umbrellaPreference.setTitle(Localizer.get("Umbrella reminder"))
            umbrellaPreference.setSummary(Localizer.get("Rain warning in the morning"))

            val temperaturePreference = findPreference<Preference>("temperature_leap")!!
            temperaturePreference.setTitle(Localizer.get("Sudden warming or cooling"))

            val landscapePreference = findPreference<Preference>("enable_landscape_notification")!!
            landscapePreference.setTitle(Localizer.get("New landscapes added"))

            val viewPreference = findPreference<Preference>("view")!!
            viewPreference.setTitle(Localizer.get("View"))
            // The "view" preference is shown only below API 29, like the theme list.
            viewPreference.setVisible(isLegacySdk)

            setupThemePreference()
        }

        override fun onPreferenceChange(
            preference: Preference,
            newValue: Any,
        ): Boolean {
            // Only the theme ListPreference registers this listener. The value is stored first so
            // that getEntry() returns the chosen label; for example, picking the third entry sets
            // the summary to the localized "Night". Returning true accepts the change.
            if (preference is ListPreference) {
                val value = newValue as String
                preference.setValue(value)
                preference.setSummary(preference.getEntry())
                applySettings()
            }
            return true
        }

        override fun onPreferenceClick(preference: Preference): Boolean {
            val key = preference.getKey()
            // A click on the ongoing switch enables or disables the dependent status items to
            // match its checked state; any click then saves every setting.
            if ("show".equals(key, ignoreCase = true)) {
                val p = preference as SwitchPreferenceCompat
                setStatusItemsEnabled(p.isChecked())
            }
            applySettings()
            return true
        }

        override fun onDestroy() {
            super.onDestroy()
            // The permission helper is disposed after the fragment's own teardown.
            permissionHelper.dispose()
        }

        override fun onPause() {
            // Saving before super.onPause() means leaving the screen persists the current control
            // states, even if no click saved them.
            applySettings()
            super.onPause()
        }

        override fun onRequestPermissionsResult(
            requestCode: Int,
            permissions: Array<String>,
            grantResults: IntArray,
        ) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)

            // Results for request codes the helper did not issue are not forwarded to it.
            if (!permissionHelper.isOwnRequest(requestCode)) return

            permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }

        override fun onStart() {
            super.onStart()
            val activity = requireActivity()
            activity.setTitle(Localizer.get("Notifications"))
            // loadSettings hides every alert row and sets the switches. updateAlerts then reveals
            // only the rows that are needed and reads the ongoing switch's checked state, so it
            // must run second.
            loadSettings()
            updateAlerts()
        }

        /**
         * The global check runs first: every mapped preference and the status items follow it, and
         * when notifications are off the method stops before the per-channel checks. In that case
         * the channel alert rows stay as loadSettings left them, hidden.
         */
        private fun updateAlerts() {
            val activity = requireActivity()
            val areEnabled = BuildFlags.areNotificationsEnabled(activity)
            val areDisabledView = findPreference<AlertPreference>("notifications_disabled")!!
            areDisabledView.setVisible(!areEnabled)
            if (!areEnabled) {
                areDisabledView.setMessage(Localizer.get("Notifications disabled"))
                areDisabledView.setActionText(Localizer.format("Open {0}", Localizer.get("Notification Settings")))
                // On API 33 and later this label replaces the "Open Notification Settings" text
                // set just before it.
                if (Build.VERSION.SDK_INT >= 33) {
                    areDisabledView.setActionText(Localizer.get("Enable notifications"))
                }
                // The row's action either requests the permission (API 33+) or opens the system
                // notification settings; see requestPostNotifications.
                areDisabledView.clickAction = {
                    this.requestPostNotifications()
                }
            }
            for (v in alertKeyMap.values) {
                val preference = findPreference<Preference>(v)!!
                preference.setEnabled(areEnabled)
            }
            setStatusItemsEnabled(areEnabled)
            if (!areEnabled) return
            val keys = alertKeyMap.keys
            for (key in keys) {
                val activity = requireActivity()
                // For example, if "prima" is disabled, "alert_show" becomes visible, the "show"
                // switch is disabled and the status items are disabled with it. If it is enabled,
                // the status items follow the "show" switch's checked state.
                val isChannelEnabled = BuildFlags.isChannelEnabled(activity, key)
                val v = checkNotNull(alertKeyMap[key])
                val channelDisabledView = findPreference<AlertPreference>("alert_" + v)!!
                channelDisabledView.setVisible(!isChannelEnabled)
                if (!isChannelEnabled) {
                    channelDisabledView.clickAction = {
                        this.openChannelSettings(key)
                    }
                }
                val preference = findPreference<Preference>(v)!!
                preference.setEnabled(isChannelEnabled)
                if (v == "show") {
                    setStatusItemsEnabled(isChannelEnabled && (preference as SwitchPreferenceCompat).isChecked())
                }
            }
        }

        private fun requestPostNotifications() {
            // From API 33 the runtime permission is requested with request code 1 and the result
            // goes to permissionCallback; older versions open the app's notification settings
            // instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                permissionHelper.request(1, arrayOf(Manifest.permission.POST_NOTIFICATIONS), permissionCallback)
                return
            }
            val activity = requireActivity()
            BuildFlags.openNotificationSettings(activity)
        }

        private fun openChannelSettings(channelId: String) {
            val activity = requireActivity()
            BuildFlags.openChannelSettings(activity, channelId)
        }

        /**
         * Resets the alert rows to hidden with a common message, then copies each stored option
         * into its switch and registers this fragment as the click listener. Every lookup after
         * "show" is null-tolerant because some preferences may have been removed, such as the
         * status bar temperature switch on API 26 and later.
         */
        private fun loadSettings() {
            var preference = findPreference<AlertPreference>("notifications_disabled")!!
            preference.setVisible(false)
            for (key in alertKeyMap.values) {
                preference = findPreference<AlertPreference>("alert_" + key)!!
                preference.setVisible(false)
                preference.setMessage(Localizer.get("Notification disabled"))
            }
            val showSwitch = findPreference<SwitchPreferenceCompat>("show")!!
            showSwitch.setChecked(NotificationOptions.isOngoingEnabled())
            showSwitch.setOnPreferenceClickListener(this)
            val showOnLockScreenSwitch = findPreference<SwitchPreferenceCompat>("show_on_lock_screen")
            if (showOnLockScreenSwitch != null) {
                showOnLockScreenSwitch.setChecked(NotificationOptions.isShownOnLockScreen())
                showOnLockScreenSwitch.setOnPreferenceClickListener(this)
            }
            val showTemperatureSwitch = findPreference<SwitchPreferenceCompat>("show_temperature_in_status_bar")
            if (showTemperatureSwitch != null) {
                showTemperatureSwitch.setChecked(NotificationOptions.statusBarTemperature.isEnabled)
                showTemperatureSwitch.setOnPreferenceClickListener(this)
            }
            val showForecastSwitch = findPreference<SwitchPreferenceCompat>("show_forecast")
            if (showForecastSwitch != null) {
                showForecastSwitch.setChecked(NotificationOptions.isForecastShown())
                showForecastSwitch.setOnPreferenceClickListener(this)
            }
            val umbrellaSwitch = findPreference<SwitchPreferenceCompat>("umbrella")
            if (umbrellaSwitch != null) {
                umbrellaSwitch.setChecked(NotificationOptions.umbrella.isEnabled)
                umbrellaSwitch.setOnPreferenceClickListener(this)
            }
            val temperatureSwitch = findPreference<SwitchPreferenceCompat>("temperature_leap")
            if (temperatureSwitch != null) {
                temperatureSwitch.setChecked(NotificationOptions.valreFen.isEnabled)
                temperatureSwitch.setOnPreferenceClickListener(this)
            }
            val themeList = findPreference<ListPreference>("theme")
            if (themeList != null) {
                val value = NotificationOptions.theme
                themeList.setValue(value)
                themeList.setOnPreferenceChangeListener(this)
                // The summary is set after the value, so it shows the label of the stored theme.
                themeList.setSummary(themeList.getEntry())
            }
            val landscapeSwitch = findPreference<SwitchPreferenceCompat>("enable_landscape_notification")
            if (landscapeSwitch != null) {
                landscapeSwitch.setChecked(NotificationOptions.isLandscapeNotificationEnabled())
                landscapeSwitch.setOnPreferenceClickListener(this)
            }
        }

        /**
         * The ongoing notification is refreshed once all the options are stored, so it shows the
         * lock screen switch's new state; the options are persisted by the final apply call.
         */
        private fun applySettings() {
            // The "show" key is required, so a missing switch throws here, unlike the optional
            // lookups below.
            val showSwitch = findPreference<SwitchPreferenceCompat>("show")!!
            val enabled = showSwitch.isChecked()
            NotificationOptions.setOngoingEnabled(enabled)
            val lockSettings =
                findPreference<SwitchPreferenceCompat>("show_on_lock_screen")
            if (lockSettings != null) {
                val showOnLockScreen = lockSettings.isChecked()
                NotificationOptions.setShownOnLockScreen(showOnLockScreen)
            }
            val umbrellaSwitch = findPreference<SwitchPreferenceCompat>("umbrella")
            if (umbrellaSwitch != null) {
                NotificationOptions.umbrella.setEnabled(umbrellaSwitch.isChecked())
            }
            val temperatureSwitch = findPreference<SwitchPreferenceCompat>("temperature_leap")
            if (temperatureSwitch != null) {
                NotificationOptions.valreFen.setEnabled(temperatureSwitch.isChecked())
            }
            val showTemperatureSwitch = findPreference<SwitchPreferenceCompat>("show_temperature_in_status_bar")
            if (showTemperatureSwitch != null) {
                NotificationOptions.statusBarTemperature.setEnabled(showTemperatureSwitch.isChecked())
            }
            val showForecastSwitch = findPreference<SwitchPreferenceCompat>("show_forecast")
            if (showForecastSwitch != null) {
                NotificationOptions.setForecastShown(showForecastSwitch.isChecked())
            }
            val landscapeSwitch = findPreference<SwitchPreferenceCompat>("enable_landscape_notification")
            if (landscapeSwitch != null) {
                NotificationOptions.setLandscapeNotificationEnabled(landscapeSwitch.isChecked())
            }
            val themeList = findPreference<ListPreference>("theme")
            if (themeList != null) {
                // A null value leaves the stored theme unchanged.
                val name = themeList.getValue()
                if (name != null) {
                    NotificationOptions.theme = name
                }
            }
            // The service may be absent, in which case no refresh happens, but the options are
            // still applied.
            val service = Host.shared.ongoingNotificationService
            service?.onOptionsUpdated()
            YoModel.options.apply()
        }

        /**
         * Supplies only the localized display entries, in the order Default, Day, Night; the
         * matching entry values are not set here.
         */
        private fun themeOptions(): Array<CharSequence> {
            val items = ArrayList<CharSequence>()
            items.add(Localizer.get("Default"))
            items.add(Localizer.get("Day"))
            items.add(Localizer.get("Night"))
            return items.toTypedArray()
        }

        private fun setStatusItemsEnabled(enabled: Boolean) {
            // These three items depend on the ongoing notification. Lookups are null-safe because
            // the status bar temperature switch may have been removed.
            val cancelOnReadKeys = arrayOf(
                "show_on_lock_screen",
                "show_forecast",
                "show_temperature_in_status_bar"
            )
            for (key in cancelOnReadKeys) {
                val preference = findPreference<Preference>(key)
                preference?.setEnabled(enabled)
            }
        }

        private fun setupThemePreference() {
            val theme = findPreference<ListPreference>("theme")!!
            theme.setTitle(Localizer.get("Theme"))
            theme.setEntries(themeOptions())
            theme.setDialogTitle(Localizer.get("Theme"))
            val value = NotificationOptions.theme
            // The default value comes from the currently stored theme, and the list is visible
            // only below API 29.
            theme.setDefaultValue(value)
            theme.setVisible(isLegacySdk)
        }

        private fun showNotificationHelp() {
            // Reached only from permissionCallback, when the permission result is empty or denied.
            val activity = requireActivity()
            NotificationExtras(activity).show()
        }

        companion object
    }
}
