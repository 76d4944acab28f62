/*
 * Publishes a dynamic launcher shortcut that opens RadarActivity with the base radar arguments,
 * but only when the home location has radar. notifyRadarForHome resolves the home id, reads its
 * cached LocationInfo and returns early when radar is unavailable.
 */
package app.host3

import android.content.Intent
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import radar.RadarFragment
import core.AppHolder
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCache
import yo.lib.mp.model.radar.YoRadar
import yo.lib.mp.model.ui.AndroidImages
import yo.radar.RadarActivity

class RadarNotifier {
    private fun postRadarNotification(info: LocationInfo) {
        val c = AppHolder.getContext()
        val label = YoRadar.findRadarLabel(info)
        val iconId = YoRadar.findRadarIconId(info)
        val imageData = AndroidImages.get(iconId)
        val intent = Intent(c, RadarActivity::class.java)
        intent.setAction(Intent.ACTION_VIEW)
        intent.putExtras(RadarFragment.createBaseArguments())
        // With CLEAR_TOP, an existing RadarActivity in the task is brought forward and the
        // activities above it are closed.
        intent.flags = (intent.flags or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // The fixed id "radar" makes each push replace the same dynamic shortcut instead of adding
        // another one.
        val shortcut = ShortcutInfoCompat.Builder(c, "radar")
            .setShortLabel(label)
            .setIcon(IconCompat.createWithResource(c, imageData))
            .setIntent(intent)
            .build()
        // An IllegalStateException from publishing is caught, so the shortcut is simply skipped.
        try {
            ShortcutManagerCompat.pushDynamicShortcut(c, shortcut)
        } catch (e: IllegalStateException) {
            // The shortcut is skipped when it cannot be published
        }
    }

    fun notifyRadarForHome() {
        val info = LocationInfoCache.get(YoModel.locationManager.resolveHomeId())
        if (!YoRadar.isRadarAvailable(info)) return
        postRadarNotification(info)
    }
}
