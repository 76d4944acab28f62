/*
 * Shows the app's name and version in a plain TextView once the host is ready.
 */
package yo.host.ui.options

import android.os.Bundle
import android.widget.TextView
import app.host.HostActivity
import app.host3.Host
import build.BuildFlags
import i18n.Localizer
import yo.app.R

/**
 * About screen: the app's name and version.
 */
class AboutActivity : HostActivity(Host.hostConfig) {
    override fun onHostReady(savedInstanceState: Bundle?) {
        title = Localizer.get("About")
        val view = TextView(this)
        // The version line comes from BuildFlags, not from the package manager.
        view.text = getString(R.string.app_name) + "\n" + "Version: " + BuildFlags.getVersion()
        setContentView(view)
    }
}
