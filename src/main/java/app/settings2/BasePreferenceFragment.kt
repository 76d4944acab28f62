package app.settings2

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.View.SYSTEM_UI_FLAG_IMMERSIVE
import android.view.ViewGroup
import androidx.preference.Preference
import androidx.preference.h_2
import app.host.HostActivity
import yo.lib.mp.model.YoModel

abstract class BasePreferenceFragment : h_2(),
    Preference.e_2,
    Preference.d_2 {

    /**
     * When false, onSettingsCreate was skipped and no preferences were built.
     */
    private var settingsReady = false

    // Outside a HostActivity the fragment is always ready
    private fun isHostActivityReady() =
        activity !is HostActivity || (activity as HostActivity?)?.isAsyncAccessReady == true

    override fun E(savedInstanceState: Bundle?, rootKey: String?) {
    }

    protected abstract fun onSettingsCreate(savedInstanceState: Bundle?)

    override fun i(pref: Preference, value: Any): Boolean {
        return false
    }

    /**
     * onSettingsCreate runs only once a HostActivity reports async access ready. Inside a
     * HostActivity that is not ready yet, the screen stays empty for this creation.
     */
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
            newUiOptions = newUiOptions or SYSTEM_UI_FLAG_IMMERSIVE
            decorView.systemUiVisibility = newUiOptions
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        // ColorDrawable(0) is fully transparent.
        J(ColorDrawable(0))
        K(0)
        return view
    }

    override fun j(preference: Preference): Boolean {
        return false
    }

    init {
        retainInstance = false
    }

}
