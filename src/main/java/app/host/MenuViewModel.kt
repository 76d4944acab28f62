/*
 * Builds the overflow menu's item list from build flags, licence and billing state, remote config,
 * debug options and this model's own screen state. rebuildItems runs on every refresh and on every
 * assignment to mode; it clears and refills items. Callers should therefore set the state fields
 * and locationInfo before either call. Entries follow a fixed order: an optional purchase item,
 * debug entries, settings, weather, landscape and radar entries, share, wallpaper, rate, chat,
 * help and an optional remote-config notification.
 */
package app.host

import core.DebugFlags
import i18n.Localizer
import build.BuildFlags
import rs.lib.mp.ui.ViewModel
import util.RandomUtils
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.options.DebugOptions
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.radar.YoRadar

class MenuViewModel : ViewModel() {
    val controller = MenuItemsModel(this)
    /**
     * Must be assigned before any rebuild, because the radar lookups read it; an unassigned
     * lateinit throws when it is read.
     */
    lateinit var locationInfo: LocationInfo
    var wallpaperSupported: Boolean = false
    var isLoaded: Boolean = false
    var isUpdating: Boolean = false

    /**
     * The state of the main screen that the menu follows; its owner sets it before [refresh].
     */
    var isLandscapeSupported: Boolean = false
    var isAccelerometerEnabled: Boolean = false
    var isSoundEnabled: Boolean = false
    var isLocationAvailable: Boolean = false
    /**
     * The selected location's city has a chat.
     */
    var isChatAvailable: Boolean = false
    var orientation: Int = 0

    /**
     * Refilled on each rebuild with update weather, surprises and, on full-featured builds with
     * alarm support, alarm clock; it is kept apart from items.
     */
    private val baseItems = ArrayList<MenuItem2>()
    val items = ArrayList<MenuItem2>()

    /**
     * Any assignment, even of the same value, rebuilds the list at once. Mode 2 is the only value
     * that adds the report-weather entry.
     */
    var mode: Int = 1
        set(value) {
            field = value
            rebuildItems()
        }


    fun rebuildItems() {

        // Runs at the start of each rebuild, before either list is cleared.
        controller.loadItems()

        baseItems.clear()
        val updateWeather = MenuItem2("update_weather", "refresh", Localizer.translate("Update Weather"))
        baseItems.add(updateWeather)
        val surprises = MenuItem2("surprises", "cake", Localizer.translate("Surprises"))
        baseItems.add(surprises)
        if (BuildFlags.isFullFeatured() && YoModel.isAlarmClockSupported) {
            baseItems.add(MenuItem2("alarm_clock", null, Localizer.translate("Alarm Clock")))
        }

        items.clear()

        // The purchase item needs all of the following: a full-featured build, a free non-trial
        // licence, ads available, a licence that cannot unlock for people unless this is a test
        // build, and neither store-shots nor video-capture mode.
        if (BuildFlags.isFullFeatured() && (YoModel.licenseManager.isFree() && YoModel.isAdsAvailable && !YoModel.licenseManager.isTrial()
                && (!YoModel.licenseManager.canUnlockForPeople || DebugFlags.isTestBuild) && !DebugFlags.isStoreShotsMode && !DebugFlags.isVideoCaptureMode)) {
            val buyTitles = arrayOf(
                "No limits!",
                "Remove limitations",
                "Remove ads",
                "Get Full Version",
            )
            // One of the four titles is picked at random on each rebuild; the shown title is its
            // translation, while the payload keeps the untranslated English text.
            val buyTitle = buyTitles[RandomUtils.randomIndex(buyTitles)]
            val t = Localizer.translate(buyTitle)
            // Type 3 and highlighted; the remote notification uses the same type when it is an ad.
            val buyUnlimited = MenuItem2("buy_unlimited", 3, "yowindow_circle", t)
            buyUnlimited.highlighted = true
            buyUnlimited.payload = buyTitle
            val discount = YoModel.licenseManager.discountPercent
            // Only in sale mode and for users who have not tried an introductory subscription. For
            // example, discountPercent 30 puts "30" into the translated "Sale! {0}% off". The item
            // is also marked discounted and given fixed validity bounds.
            if (YoModel.licenseManager.isSaleMode() && !YoModel.billingModel.hasUserTriedIntroductorySubscription) {
                buyUnlimited.title = Localizer.format("Sale! {0}% off", "" + discount)
                buyUnlimited.validUntil = 4281313536L
                buyUnlimited.validFrom = 4294967295L
                buyUnlimited.discounted = true
            }
            items.add(buyUnlimited)

        }

        // The test and debug items have the same condition, so they always appear together, test
        // first.
        if (DebugFlags.isTestBuild || DebugOptions.isDebugMode) {
            val item = MenuItem2("test", null, "Test")
            item.emoji = "🚀"
            items.add(item)
        }

        if (DebugOptions.isDebugMode || DebugFlags.isTestBuild) {
            val item = MenuItem2("debug", null, "Debug")
            item.emoji = "🍞"
            items.add(item)
        }

        // Store-shot and video-capture entries appear only on developer builds with that mode on,
        // while the purchase item is hidden in those modes.
        if (DebugFlags.isDeveloperBuild) {
            if (DebugFlags.isStoreShotsMode) {
                items.add(MenuItem2("store_shots", null, Localizer.translate("Store shots")))
            }
            if (DebugFlags.isVideoCaptureMode) {
                items.add(MenuItem2("video_capture", null, Localizer.translate("Video capture")))
            }
        }

        val optionsLabel = Localizer.translate("Options")
        // When "Options" comes back untranslated, the label becomes "Settings"; otherwise the
        // translated text is used. For example, a language with no entry for "Options" shows
        // "Settings".
        val settingsActionLabel = if (optionsLabel == "Options") "Settings" else optionsLabel
        items.add(MenuItem2("settings", "settings", settingsActionLabel))
        if (mode == 2 && BuildFlags.isWeatherReportSupported() && !BuildFlags.isIssueReportMode()) {
            items.add(MenuItem2("report_weather", "report_weater", Localizer.translate("Report Weather")))
        }
        items.add(MenuItem2("weather", "cloud_queue_grey", Localizer.translate("Weather")))
        items.add(MenuItem2("landscape", "landscape", Localizer.translate("Landscape")))
        // Radar needs both radar coverage for this location and an available map; the label and
        // icon are looked up even when the entry is not added.
        val radarAvailable = YoRadar.Companion.isRadarAvailable(locationInfo) && YoModel.isMapAvailable
        val radarTitle = YoRadar.Companion.findRadarLabel(locationInfo)
        val radarIcon = YoRadar.Companion.findRadarIconId(locationInfo)
        if (radarAvailable) {
            items.add(MenuItem2("radar", radarIcon, radarTitle))
        }
        // The separator is added only together with share, so it never appears on its own.
        if (BuildFlags.isFullFeatured() && YoModel.isShareAvailable) {
            items.add(MenuItem2.createSeparator())
            items.add(MenuItem2("share", "share", Localizer.translate("Share")))
        }
        if (wallpaperSupported && YoModel.isWallpaperAvailable) {
            items.add(MenuItem2("wallpaper", "wallpaper", Localizer.translate("Set As Wallpaper")))
        }
        if (BuildFlags.isFullFeatured() && YoModel.isRateAvailable) {
            // Rate is shown while rating is required, or while an earlier rate click has not yet
            // expired.
            if (GeneralOptions.isRateRequired || !GeneralOptions.isRateClickedExpired) {
                items.add(MenuItem2("rate", "heart", Localizer.translate("Rate YoWindow")))
            }
        }

        if (isChatAvailable) {
            items.add(MenuItem2("chat", "chat", Localizer.translate("Chat")))
        }

        // Both branches use the id "help"; only the icon and title change with issue-report mode.
        if (BuildFlags.isIssueReportMode()) {
            items.add(MenuItem2("help", "send", Localizer.translate("Report issue")))

        } else {
            items.add(MenuItem2("help", "ambulance", Localizer.translate("Problem?")))
        }

        // The entry is added only when remote config returns a non-empty string. It counts as an
        // ad unless "overflow_notification_not_ad" is true, and an ad is shown only on free
        // licences with item type 3; otherwise it gets type 0.
        val notificationMessage = YoModel.remoteConfig.getString("overflow_notification_text")
        if ("" != notificationMessage && notificationMessage != null) {
            val notificationIsAd = !YoModel.remoteConfig.getBoolean("overflow_notification_not_ad")
            val showNotification = !notificationIsAd || YoModel.licenseManager.isFree()
            if (showNotification) {
                val notificationItemType = if (notificationIsAd) 3 else 0
                items.add(MenuItem2("notification", notificationItemType, "yowindow_square", Localizer.translate(notificationMessage)))
            }
        }
    }


    /**
     * Fiesta balloons fly over a landscape scene, not over a picture.
     */
    fun isFiestaAvailable(): Boolean = isLandscapeSupported

    /**
     * Amelie clouds are drawn in a landscape scene's sky.
     */
    fun isAmelieAvailable(): Boolean = isLandscapeSupported

    /**
     * Rebuilds the whole list; call it after changing the screen-state fields.
     */
    fun refresh() {
        rebuildItems()
    }

    override fun onDispose() {
    }

    companion object {
    }

}
