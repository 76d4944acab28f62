/*
 * Warns, on Android 10 and later, that the wallpaper or widgets cannot show the current location
 * while background location access is denied. isBackgroundLocationPromoNeeded gates the warning.
 * onStart picks the text and shows a BackgroundLocationGuide with a show-again checkbox, and the
 * dismiss callback stores that checkbox and finishes the promo. guideController is held only while
 * the guide is on screen, and doFinish disposes it when the promo is cancelled.
 */
package app.guide

import android.app.Activity
import android.os.Build
import androidx.core.content.ContextCompat
import i18n.Localizer
import promo.HostedPromo
import time.TimeUtils
import wallpaper.BackgroundLocationGuide
import app.host3.Host
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GeneralOptions

/**
 * Android 10+ background location warning for wallpaper and widgets
 */
class BackgroundLocationPromo(host: MainPromoController) : HostedPromo(host) {
    private var guideController: BackgroundLocationGuide? = null
    /**
     * Kept as a single lambda instance bound to this promo, so the same callback is registered on
     * the guide's onDismissed.
     */
    private val dismissCallback = { onGuideDismissed(this) }

    /**
     * Requires guideController to still be set, because checkNotNull throws otherwise. It returns
     * before finish() when finishPending shows the promo is already being cancelled.
     */
    private fun onGuideDismissed(promo: BackgroundLocationPromo) {
        GeneralOptions.backgroundLocationDisabledGuide.toShow = checkNotNull(promo.guideController).showAgain
        YoModel.options.apply()
        promo.guideController = null
        if (promo.finishPending) {
            return
        }
        promo.finish()
    }

    override fun onStart() {
        val mainFragment = (host as MainPromoController).mainFragment
        val guideController = BackgroundLocationGuide(mainFragment.getGuideScreen(), 2)

        val wallpaperManager = Host.instance
        val hasLocation = wallpaperManager.getWidgetController().findWidget() != null
        val hasWallpaperOrWidgets = wallpaperManager.isWallpaperActive()
        // A found widget takes precedence over an active wallpaper. It throws when neither exists;
        // the companion check returns true only when one of them does.
        val text = if (hasLocation) {
            Localizer.get("YoWindow widgets are not able to display your current location.")
        } else if (hasWallpaperOrWidgets) {
            Localizer.get("YoWindow Wallpaper is not able to display your current location.")
        } else throw IllegalStateException("no wallpaper or widgets found")
        guideController.setText(text)

        guideController.setCheckboxVisible(true)
        guideController.onDismissed.addCallback(dismissCallback)
        val currentTime = TimeUtils.getCurrentTime()
        GeneralOptions.backgroundLocationDisabledGuide.timestamp = currentTime
        this.guideController = guideController
        guideController.show()
    }

    override fun doFinish() {
        super.doFinish()
        if (finishPending) {
            guideController?.dispose()
            guideController = null
        }
    }

    companion object {
        fun isBackgroundLocationPromoNeeded(activity: Activity): Boolean {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                return false
            }

            val backgroundLocationAllowed = ContextCompat.checkSelfPermission(
                activity,
                android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
            ) == android.content.pm.PackageManager.PERMISSION_GRANTED
            if (backgroundLocationAllowed) {
                GeneralOptions.backgroundLocationDisabledGuide.timestamp = 0L
                return false
            }

            val options = GeneralOptions
            val toShow = options.backgroundLocationDisabledGuide.toShow
            if (!toShow) {
                return false
            }

            val timestamp = TimeUtils.getCurrentTime()
            val startTimestamp =
                options.backgroundLocationDisabledGuide.timestamp
            // Pauses for two days, 2*24*3600*1000 = 172,800,000, after the last showing. For
            // example, shown at 10,000,000 and checked at 100,000,000 gives 90,000,000 <
            // 172,800,000, so no warning is shown.
            if (!TimeUtils.isUnset(startTimestamp)
                && (timestamp - startTimestamp) < (2 * 24 * 3600 * 1000)
            ) {
                return false
            }

            val wallpaperManager = Host.instance
            val hasLocation = wallpaperManager.getWidgetController().findWidget() != null
            val hasWallpaperOrWidgets = wallpaperManager.isWallpaperActive()
            val isGeoLocationEnabled = wallpaperManager.getModel().locationManager.isGeoLocationEnabled()
            // The warning is needed only when geolocation is on and at least one consumer of it
            // exists: a found widget or an active wallpaper.
            return isGeoLocationEnabled && (hasWallpaperOrWidgets || hasLocation)
        }
    }
}
