/*
 * Serves as the base for preference screens: it builds settings only when the host activity allows
 * async access, or when the host is not a HostActivity. When YoModel asks for full-screen
 * activities, it adds the immersive flag to the window. It removes the list dividers, and its
 * default listeners decline every click and change.
 */
package app.settings2

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.View.SYSTEM_UI_FLAG_IMMERSIVE
import android.view.ViewGroup
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import app.host.HostActivity
import yo.lib.mp.model.YoModel

abstract class BasePreferenceFragment : PreferenceFragmentCompat(),
    Preference.OnPreferenceClickListener,
    Preference.OnPreferenceChangeListener {

    /**
     * Evaluated once in onCreate; onSettingsCreate is called only from there, and only when this
     * is true.
     */
    private var settingsReady = false

    // Outside a HostActivity the fragment is always ready
    private fun isHostActivityReady() =
        activity !is HostActivity || (activity as HostActivity?)?.isAsyncAccessReady == true

    /**
     * Left empty; subclasses add their preferences in onSettingsCreate.
     */
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
    }

    protected abstract fun onSettingsCreate(savedInstanceState: Bundle?)

    override fun onPreferenceChange(pref: Preference, value: Any): Boolean {
        // Returning false tells androidx not to store the new value.
        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        settingsReady = isHostActivityReady()
        if (settingsReady) {
            onSettingsCreate(savedInstanceState)
        }

        if (YoModel.toForceFullScreenActivities) {
            val decorView = requireActivity().window.decorView
            val uiOptions = decorView.systemUiVisibility
            var newUiOptions = uiOptions
            // The immersive flag is ORed in, so the other visibility flags already set are kept.
            newUiOptions = newUiOptions or SYSTEM_UI_FLAG_IMMERSIVE
            decorView.systemUiVisibility = newUiOptions
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        // A transparent drawable of zero height hides the separators between rows.
        setDivider(ColorDrawable(0))
        setDividerHeight(0)
        return view
    }

    override fun onPreferenceClick(preference: Preference): Boolean {
        return false
    }

    init {
        retainInstance = false
    }

}
