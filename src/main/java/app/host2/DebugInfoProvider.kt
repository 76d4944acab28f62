/*
 * Supplies device and install details to the debug reports that ReportBuilder produces. The extra
 * details list the screen size class and three TV-detection results, one per line. The session
 * suffix appends short flags for an SD-card install, inactive telemetry and active host sessions.
 */
package app.host2

import android.app.Activity
import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import core.DeviceProfile
import app.host3.Host
import telemetry.OneAppTelemetry
import build.BuildFlags
import window.ReportBuilder

class DebugInfoProvider(private val awin: AndroidHostController): ReportBuilder(awin) {
    private val activity: Activity get() = awin.fragment.requireActivity()
  override fun getExtraDetails(): String {
    var details = ""

    // The mask keeps only the size bits of screenLayout, for example SCREENLAYOUT_SIZE_LARGE.
    val size = activity.resources.configuration.screenLayout and
      Configuration.SCREENLAYOUT_SIZE_MASK
    details += "screenLayoutSize=$size" + "\n"

    val isTv = DeviceProfile.isTv
    details += "DeviceProfile.isTv=$isTv" + "\n"

    val rsIsTv = BuildFlags.isTv(awin.context)
    details += "RsAndroidUtil.isTv=$rsIsTv" + "\n"


    val uiModeManager = awin.context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager

    details += "uiModeManager.currentModeType=${uiModeManager.currentModeType}" + "\n"

    return details
  }

  override fun getSessionSuffix(): String {
    var suffix = ""
    if (BuildFlags.isInstalledOnSd(activity)) {
      suffix += " SD"
    }
    val telemetryEnabled = OneAppTelemetry.isInitialized()
    // The flag " !t" is added when telemetry is uninitialized or its collector is disabled. Flags
    // are concatenated, so all three together give " SD !t w".
    if (!(telemetryEnabled && OneAppTelemetry.collector.isEnabled)) {
      suffix += " !t"
    }
    if (Host.shared.hasActiveSessions()) {
      suffix += " w"
    }
    return suffix
  }
}
