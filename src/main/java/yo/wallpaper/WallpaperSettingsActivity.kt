/*
 * Shows a preference screen for live-wallpaper options and lets the user pick the landscape for
 * the home location. The activity hosts a SettingsFragment that fills its switches from
 * WallpaperSettings once the host model is loaded, and writes them back in onPause, but only after
 * loadSettings has run. Tapping the landscape entry opens the landscape organizer with request
 * code 1. Its result reaches handleLandscapeResult, which either writes the geo binding at once
 * and reloads the fragment, or, for a content: id, first loads the manifest behind a modal
 * progress dialog. Both activity and fragment listen to task finish signals and detach those
 * listeners when a load completes or the activity is destroyed.
 */
package yo.wallpaper

import android.app.Activity
import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.preference.Preference
import androidx.preference.PreferenceScreen
import androidx.preference.SwitchPreferenceCompat
import app.host.HostActivity
import app.host3.Host
import app.settings2.BasePreferenceFragment
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.file.RemoteUrlMapper
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import core.HostTask
import core.Log
import i18n.Localizer
import app.log.Logger
import core.Threads
import settings.WallpaperSettings
import platform.IntentFactory
import platform.Orientation
import yo.app.R
import yo.host.ui.options.AboutActivity
import yo.host.ui.options.SoundPreference
import yo.lib.mp.model.StoreUtil
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.GeoLandscapeBinding
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifestLoadTask

/**
 * The fragment is placed in android.R.id.content, and the HostActivity is built with the shared
 * host config. progressDialog, landscapeTask and geoLandscapeBinding together hold the state of
 * one pending landscape selection.
 */
class WallpaperSettingsActivity : HostActivity(Host.hostConfig, android.R.id.content) {
    /**
     * Null while no dialog is shown. showProgressDialog creates at most one dialog, and
     * hideProgressDialog cancels it and clears this field.
     */
    private var progressDialog: ProgressDialog? = null
    /**
     * The content: manifest load that is running, if any. It is cleared in onDestroy, so a finish
     * that arrives later stops at the null check in onLandscapeLoaded.
     */
    private var landscapeTask: LandscapeManifestLoadTask? = null
    /**
     * Kept as a field so the same instance can later be removed from the task's finish signal. The
     * event is cast to TaskEvent before it is passed on.
     */
    private val finishListener: ObjectEventListener<Any> = object : ObjectEventListener<Any> {
        override fun onEvent(event: Any) {
            onLandscapeLoaded(event as TaskEvent)
        }

    }

    /**
     * Removes the listener so it handles only one finish. It posts onLoadFinished to the main
     * thread handler, so the dialog is cancelled and the binding written there, whatever thread
     * delivers the signal.
     */
    private fun onLandscapeLoaded(e: TaskEvent) {
        val task = landscapeTask ?: return
        task.onFinishSignal.remove(finishListener)
        val landscapeId = task.landscapeId
        if (landscapeId != null) {
            Threads.getMain().handler.post { this.onLoadFinished(landscapeId) }
        }
    }

    /**
     * Binding extra taken from the last organizer result that carried a landscape id. A result
     * without an id leaves the earlier value in place, and writeGeoBinding passes this value to
     * GeoLandscapeBinding.write.
     */
    private var geoLandscapeBinding: String? = null

    /**
     * While this screen is open, the hardware volume keys adjust the music stream.
     */
    override fun onHostReady(savedInstanceState: Bundle?) {
        volumeControlStream = AudioManager.STREAM_MUSIC
        title = Localizer.get("Wallpaper")
    }

    /**
     * Detaches the listener before dropping the task, so a load that finishes after destruction
     * never reaches this activity. The dialog is cancelled because it belongs to this activity's
     * window.
     */
    override fun onDestroy() {
        landscapeTask?.onFinishSignal?.remove(finishListener)
        landscapeTask = null
        hideProgressDialog()
        super.onDestroy()
    }

    /**
     * The bundle is ignored, and every call returns a new SettingsFragment.
     */
    override fun createFragment(intent: Bundle?): Fragment {
        return SettingsFragment()
    }

    /**
     * Results are ignored until async access is ready. Request code 1 is the one that
     * openLandscapeOrganizer passes when it starts the organizer.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (!isAsyncAccessReady) return
        if (requestCode == 1) {
            handleLandscapeResult(resultCode, data)
        }
    }

    /**
     * A null intent is logged and skipped, and a result other than RESULT_OK is dropped silently.
     * A null landscape id still reaches selectLandscape, but it leaves geoLandscapeBinding
     * unchanged.
     */
    private fun handleLandscapeResult(resultCode: Int, data: Intent?) {
        if (data == null) {
            Logger.log("onLandscapeOrganizerFinish(), intent is null, skipped")
            return
        }
        if (resultCode != Activity.RESULT_OK) {
            return
        }
        val landscapeId = data.getStringExtra("selectedLandscapeId")
        if (landscapeId != null) {
            geoLandscapeBinding = data.getStringExtra("extra_geo_landscape_binding")
        }
        selectLandscape(landscapeId)
    }

    /**
     * Selects new landscape, if landscapeId resolves to a content: url, loads it first
     */
    private fun selectLandscape(landscapeId: String?) {
        // The id is resolved through the landscape manager. A null result takes the else branch
        // below.
        val resolvedLandscapeId = YoModel.landscapeManager.resolveLandscapeIdOrNull(landscapeId)

        // Only a resolved id that is a URL beginning with content: is loaded first. For example,
        // an id starting with content: goes through the async manifest load, while any other id
        // has its binding written immediately.
        if (resolvedLandscapeId != null && RemoteUrlMapper.isUrl(resolvedLandscapeId) &&
            resolvedLandscapeId.startsWith("content:")
        ) {
            // The task is stored before it starts, so onLandscapeLoaded can find it. The listener
            // is attached before start, so a finish that comes right away is not missed. The
            // fragment is not reloaded on this path.
            val task = LandscapeManifestLoadTask(resolvedLandscapeId)
            landscapeTask = task
            task.onFinishSignal.add(finishListener)
            showProgressDialog()
            task.start()
        } else {
            // The binding is written with the unresolved landscapeId. The current fragment must be
            // a SettingsFragment, otherwise this throws IllegalStateException. Reloading it
            // refreshes the landscape summary and the switches.
            writeGeoBinding(landscapeId)
            val fragment = currentFragment as SettingsFragment? ?: throw IllegalStateException("Required value was null.")
            fragment.loadSettings()
        }
    }

    /**
     * Does nothing when no dialog exists. Clearing the field lets the next showProgressDialog
     * build a fresh dialog.
     */
    private fun hideProgressDialog() {
        val progressDialog = this.progressDialog
        progressDialog?.cancel()
        this.progressDialog = null
    }

    /**
     * Runs on the main thread through the post in onLandscapeLoaded. It receives the task's
     * landscapeId, not the id first chosen in the organizer.
     */
    private fun onLoadFinished(landscapeId: String) {
        hideProgressDialog()
        writeGeoBinding(landscapeId)
    }

    /**
     * The home id is resolved again on every call. A null landscapeId writes nothing.
     */
    private fun writeGeoBinding(landscapeId: String?) {
        val home = Host.shared.model.locationManager.resolveHomeId()
        if (landscapeId != null) {
            GeoLandscapeBinding.write(home, landscapeId, geoLandscapeBinding)
        }
    }

    /**
     * Does nothing if a dialog already exists. Because the dialog cannot be cancelled, Back does
     * not dismiss it, and only hideProgressDialog removes it.
     */
    private fun showProgressDialog() {
        if (progressDialog == null) {
            progressDialog = ProgressDialog(this).apply {
                setMessage(Localizer.get("Please wait..."))
                setCancelable(false)
                isIndeterminate = true
                show()
            }
        }
    }


    /**
     * Wallpaper settings fragment.
     */
    class SettingsFragment : BasePreferenceFragment() {
        /**
         * Only loadSettings sets this to true. Until it does, onPause skips applySettings, so
         * switches still holding the XML defaults are never written over the stored settings.
         */
        private var settingsChanged = false
        /**
         * Read from the launching intent's "inApp" extra, defaulting to false. It decides which
         * entries setPreferenceTitles removes.
         */
        private var inApp = false
        private var landscapeSelection: LandscapeSelection? = null
        /**
         * Non-null while an http manifest load is running. loadSettings checks it so that it never
         * starts a second load.
         */
        private var manifestTask: Task2? = null
        private val manifestListener: ObjectEventListener<Any> = object : ObjectEventListener<Any> {
            override fun onEvent(event: Any) {
                onManifestLoaded(event as TaskEvent)
            }

        }

        /**
         * Titles are set only after the host model has loaded, because setPreferenceTitles reads
         * model state such as YoModel.toAvoidStoreLinking.
         */
        override fun onSettingsCreate(savedInstanceState: Bundle?) {
            addPreferencesFromResource(R.xml.wallpaper_settings)
            inApp = requireActivity().intent.getBooleanExtra("inApp", false)
            Host.shared.loadModel(object : HostTask {
                override fun run() {
                    setPreferenceTitles()
                }
            })
        }

        /**
         * The task must still be set, otherwise this throws. It is cleared so a later loadSettings
         * can start another load. A failed load leaves the landscape summary as it was, while a
         * successful one runs loadSettings again.
         */
        private fun onManifestLoaded(e: TaskEvent) {
            val task = manifestTask ?: throw IllegalStateException("Required value was null.")
            task.onFinishSignal.remove(manifestListener)
            manifestTask = null
            if (!task.isSuccess) return
            loadSettings()
        }

        /**
         * Copies each switch into WallpaperSettings and then commits the changes with
         * YoModel.options.apply(). Every switch except full_screen must exist, otherwise this
         * throws IllegalStateException.
         */
        private fun applySettings() {
            val p =
                findPreference<Preference>("enable_animations") as SwitchPreferenceCompat? ?: throw IllegalStateException("Required value was null.")
            WallpaperSettings.setAnimationsEnabled(p.isChecked)

            val parallaxEffectP = findPreference<Preference>("parallax_effect") as SwitchPreferenceCompat? ?: throw IllegalStateException("Required value was null.")
            WallpaperSettings.parallax.setEnabled(parallaxEffectP.isChecked)

            val darkGlassP =
                findPreference<Preference>("darkGlass") as SwitchPreferenceCompat? ?: throw IllegalStateException("Required value was null.")
            WallpaperSettings.setDarkGlass(darkGlassP.isChecked)

            val darkStatusBarP =
                findPreference<Preference>("darkStatusBarBackground") as SwitchPreferenceCompat? ?: throw IllegalStateException("Required value was null.")
            WallpaperSettings.setDarkStatusBarBackground(darkStatusBarP.isChecked)

            val centeredP =
                findPreference<Preference>("centered") as SwitchPreferenceCompat? ?: throw IllegalStateException("Required value was null.")
            WallpaperSettings.setCentered(centeredP.isChecked)

            val fix_position =
                findPreference<Preference>("fix_position") as SwitchPreferenceCompat? ?: throw IllegalStateException("Required value was null.")
            WallpaperSettings.setFixPosition(fix_position.isChecked)

            val fullScreenP = findPreference<Preference>("full_screen") as SwitchPreferenceCompat?
            if (fullScreenP != null) {
                // The full_screen switch is inverted: when it is checked,
                // WallpaperSettings.fullScreen is disabled. The switch is optional because
                // setPreferenceTitles may have removed it.
                WallpaperSettings.fullScreen.setEnabled(!fullScreenP.isChecked)
            }

            val showWeatherP =
                findPreference<Preference>("show_weather") as SwitchPreferenceCompat? ?: throw IllegalStateException("Required value was null.")
            WallpaperSettings.weather.setVisible(showWeatherP.isChecked)

            val soundP = findPreference<Preference>("sound") as SoundPreference? ?: throw IllegalStateException("Required value was null.")
            // Slider progress is scaled to a fraction, so a progress of 40 becomes a volume of
            // 0.4. The sound preview is then stopped.
            WallpaperSettings.sound.setVolume(soundP.getProgress().toFloat() / 100)
            soundP.stopPreview()
            YoModel.options.apply()
        }

        /**
         * Settings are written back only once loadSettings has filled the switches from stored
         * values.
         */
        override fun onPause() {
            if (settingsChanged) {
                applySettings()
            }
            super.onPause()
        }

        /**
         * Attaches the click listener for set_as_wallpaper when that entry is present.
         * setPreferenceTitles removes it outside in-app mode.
         */
        override fun onResume() {
            super.onResume()
            var p = findPreference<Preference>("set_as_wallpaper")
            if (p != null) {
                p.onPreferenceClickListener = this
            }
        }

        /**
         * Reloads the values each time the fragment starts, after the model has loaded, so a
         * return from another screen shows the current settings.
         */
        override fun onStart() {
            Log.i("WallpaperSettingsActivity.onStart()")
            super.onStart()
            Host.shared.loadModel(object : HostTask {
                override fun run() {
                    refreshSettingsView()
                }
            })
        }

        private fun refreshSettingsView() {
            loadSettings()
        }

        /**
         * Sets the localized titles and removes entries that do not apply. set_as_wallpaper stays
         * only in in-app mode, vote goes in in-app mode or when store linking is avoided, and
         * about goes in in-app mode. Every key looked up with a throw must exist in
         * wallpaper_settings, otherwise this fails with IllegalStateException.
         */
        private fun setPreferenceTitles() {
            val root = findPreference<Preference>("root") as PreferenceScreen

            var p = findPreference<Preference>("set_as_wallpaper") ?: throw IllegalStateException("Required value was null.")
            p.title = Localizer.get("Set As Wallpaper")
            if (!inApp) root.removePreference(p)

            p = findPreference<Preference>("vote") ?: throw IllegalStateException("Required value was null.")
            p.title = Localizer.get("Vote!")
            p.summary = Localizer.get("Vote for YoWindow, thank you") + " :)"
            p.onPreferenceClickListener = this
            if (inApp || YoModel.toAvoidStoreLinking) root.removePreference(p)

            p = findPreference<Preference>("about") ?: throw IllegalStateException("Required value was null.")
            p.title = Localizer.get("About")
            p.onPreferenceClickListener = this
            if (inApp) root.removePreference(p)

            p = findPreference<Preference>("landscape") ?: throw IllegalStateException("Required value was null.")
            p.title = Localizer.get("Landscape")
            p.onPreferenceClickListener = this

            p =
                findPreference<Preference>("enable_animations") ?: throw IllegalStateException("Required value was null.")
            p.title = Localizer.get("Enable animations")
            p.summary = Localizer.get("No animation - almost no battery power consumed.")
            p.onPreferenceClickListener = this

            p =
                findPreference<Preference>("parallax_effect") ?: throw IllegalStateException("Required value was null.")
            p.title = Localizer.get("Parallax effect")
            p.summary = Localizer.get("An illusion of 3D space when you tilt the device")

            p = findPreference<Preference>("darkGlass") ?: throw IllegalStateException("Required value was null.")
            p.title = Localizer.get("Dark glass")
            p.summary = Localizer.get("App icons are easy to see")

            p =
                findPreference<Preference>("darkStatusBarBackground") ?: throw IllegalStateException("Required value was null.")
            p.title = Localizer.get("Dark background under Status Bar")

            p = findPreference<Preference>("centered") ?: throw IllegalStateException("Required value was null.")
            p.title = Localizer.get("Centered")

            p = findPreference<Preference>("fix_position") ?: throw IllegalStateException("Required value was null.")
            p.title = Localizer.get("Fix position")

            p = findPreference<Preference>("full_screen") ?: throw IllegalStateException("Required value was null.")
            p.title = Localizer.get("Full Screen")
            // full_screen is removed when Orientation.current() returns -1. That is why
            // applySettings and loadSettings treat this switch as optional.
            if (Orientation.current() == -1) root.removePreference(p)

            // The sound category is optional, and its title is set only when it is present.
            val soundCategory = findPreference<Preference>("sound_category")
            if (soundCategory != null) {
                soundCategory.title = Localizer.get("Sound")
            }

            p = findPreference<Preference>("show_weather") ?: throw IllegalStateException("Required value was null.")
            p.title = Localizer.get("Show weather")
        }

        /**
         * Vote opens the store rate page and falls back to a fixed web address if no activity
         * handles it. If both attempts fail, the first exception is logged. Only set_as_wallpaper
         * returns true: it finishes the activity with result code 7. Every other key returns
         * false.
         */
        override fun onPreferenceClick(preference: Preference): Boolean {
            val key = preference.key
            if ("vote".equals(key, ignoreCase = true)) {
                val url = StoreUtil.getProductRatePageUrl()
                var intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse(url)
                try {
                    startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    intent = Intent(Intent.ACTION_VIEW)
                    intent.data =
                        Uri.parse("https://play.google.com/store/apps/details?id=yo.app&referrer=utm_source%3Dyowindow_free")
                    try {
                        startActivity(intent)
                    } catch (e1: ActivityNotFoundException) {
                        Logger.error(e)
                    }
                }
            } else if ("about".equals(key, ignoreCase = true)) {
                val intent = Intent(activity, AboutActivity::class.java)
                // With FLAG_ACTIVITY_CLEAR_TOP, an AboutActivity already in the task is brought
                // forward, and the activities above it are closed.
                intent.flags = intent.flags or Intent.FLAG_ACTIVITY_CLEAR_TOP
                startActivity(intent)
            } else if ("landscape".equals(key, ignoreCase = true)) {
                openLandscapeOrganizer()
            }

            if ("set_as_wallpaper".equals(key, ignoreCase = true)) {
                requireActivity().setResult(7)
                requireActivity().finish()
                return true
            }

            return false
        }

        /**
         * The organizer is started from the activity, not the fragment, so the result reaches
         * WallpaperSettingsActivity.onActivityResult with request code 1 unchanged. Setting the
         * package makes the intent resolve only inside this app. If the home location id cannot be
         * resolved, this throws IllegalStateException.
         */
        private fun openLandscapeOrganizer() {
            val homeId = Host.shared.model.locationManager.resolveId("#home")
                ?: throw IllegalStateException("Required value was null.")
            val intent = IntentFactory.createLandscapeOrganizerIntent(homeId)
            intent.setPackage(requireActivity().packageName)
            intent.putExtra("openEnabled", true)
            requireActivity().startActivityForResult(intent, 1)
        }

        /**
         * Called on start, after a successful manifest load, and by the activity after a direct
         * landscape selection. It sets settingsChanged first, so the next onPause writes the
         * switch values back.
         */
        fun loadSettings() {
            settingsChanged = true
            var p = findPreference<Preference>("enable_animations")
            (p as SwitchPreferenceCompat).isChecked = WallpaperSettings.isAnimationsEnabled()

            val landscapePref = findPreference<Preference>("landscape")
            Host.shared.model.locationManager.resolveId("#home")
            // The landscape is resolved for the "#home" location, and the summary shows its name.
            val fixedId = YoModel.landscapeManager.resolveLandscapeIdForLocationId("#home")
            val info = LandscapeInfoCollection.getOrNull(fixedId)
            landscapeSelection = LandscapeSelection(fixedId, false)
            // landscape name or empty
            var summary = ""
            // A manifest that is present supplies a localized name. A null name gives an empty
            // summary.
            if (info != null && info.hasManifest) {
                summary = info.manifest.name?.let { Localizer.get(it) } ?: ""
            } else if (fixedId.startsWith("http") || fixedId.startsWith("https")) {
                // name will be located after manifest loaded
                if (manifestTask != null) return
                val task = LandscapeManifestLoadTask(fixedId)
                task.onFinishSignal.add(manifestListener)
                manifestTask = task
                task.start()
            }
            if (landscapePref == null) throw IllegalStateException("Required value was null.")
            landscapePref.summary = summary

            p =
                findPreference<Preference>("parallax_effect") as SwitchPreferenceCompat? ?: throw IllegalStateException("Required value was null.")
            p.isChecked = WallpaperSettings.parallax.isEnabled

            p = findPreference<Preference>("darkGlass") as SwitchPreferenceCompat? ?: throw IllegalStateException("Required value was null.")
            p.isChecked = WallpaperSettings.isDarkGlass()

            p =
                findPreference<Preference>("darkStatusBarBackground") as SwitchPreferenceCompat? ?: throw IllegalStateException("Required value was null.")
            p.isChecked = WallpaperSettings.isDarkStatusBarBackground()

            p = findPreference<Preference>("centered") as SwitchPreferenceCompat? ?: throw IllegalStateException("Required value was null.")
            p.isChecked = WallpaperSettings.isCentered()

            p = findPreference<Preference>("fix_position") as SwitchPreferenceCompat? ?: throw IllegalStateException("Required value was null.")
            p.isChecked = WallpaperSettings.isFixPosition()

            val fullScreenP = findPreference<Preference>("full_screen") as SwitchPreferenceCompat?
            if (fullScreenP != null) {
                fullScreenP.isChecked = !WallpaperSettings.fullScreen.isEnabled
            }

            val soundP =
                findPreference<Preference>("sound") as SoundPreference? ?: throw IllegalStateException("Required value was null.")

            // The stored volume is scaled to slider progress and truncated, so 0.4 gives 40 and
            // 0.999 gives 99.
            soundP.setSavedProgress((WallpaperSettings.sound.getVolume() * 100).toInt())

            val showWeatherP =
                findPreference<Preference>("show_weather") as SwitchPreferenceCompat? ?: throw IllegalStateException("Required value was null.")
            showWeatherP.isChecked = WallpaperSettings.weather.isVisible
        }

        /**
         * A manifest load still running when the view goes away is cancelled.
         */
        override fun onDestroyView() {
            if (manifestTask != null) {
                manifestTask!!.cancel()
            }
            super.onDestroyView()
        }

        /** Landscape resolved for the home location. */
        private class LandscapeSelection(private val landscapeId: String,
                                         private val isRestored: Boolean)
    }

    companion object
}
