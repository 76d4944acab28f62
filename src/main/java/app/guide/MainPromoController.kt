/*
 * Chooses and starts the promos and guides of the main screen. launch first tries the urgent tier,
 * which is the blocking notice or the RuStore photo landscape offer. If neither starts, showPromos
 * retries the RuStore offer. It then calls proceed() when the inspector tutorial is complete or
 * the inspector is visible, and onTutorialPending() otherwise. tryStartPrimaryPromo and
 * tryStartSecondaryPromo override PromoController hooks; each walks a fixed priority list, starts
 * at most one promo and returns true when it did. The class also builds the plain alert dialogs
 * for external storage, landscape links and required updates.
 */
package app.guide

import app.main.MainFragment
import alarm.Alarm
import analytics.Analytics
import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.widget.CheckBox
import app.host2.AndroidHostController
import core.Platform
import i18n.Localizer as I18n
import notification.NotificationStatus
import app.guide2.PhotoLandscapeDialog
import promo.HostedPromo
import app.guide2.NewLandscapeTutorial as LandscapePromo
import app.guide2.OpenAnyLandscapeTutorial as OpenLandscapePromo
import app.guide2.GuideBase as Promo
import app.guide2.RadarButtonGuide as RadarWeatherPromo
import app.guide.FlexibleAppUpdateGuide
import app.guide.NewLandscapesGuide as NewLandscapesPromo
import app.guide.PaymentBackSoonRuGuide as BlockingPromo
import promo.PromoController
import app.guide2.SberPublishGuide as SberPublishPromo
import app.guide2.UnlimitedRadarTutorial as UnlimitedRadarPromo
import app.guide2.WaterOnPhotoTutorial as WaterOnPhotoPromo
import res.Layouts
import rs.lib.mp.event.EventListener
import platform.AlarmScheduler as AlarmUtil
import build.BuildFlags
import util.NameHashes
import time.TimeUtils as TimeUtil
import window.AppWindow
import yo.app.R
import yo.lib.mp.model.LocationLandscapeUtil
import yo.lib.mp.model.Store
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.YoModelHelper
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.location.LocationInfoCache
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.options.GeneralSettings
import yo.lib.mp.model.options.UiOptions

class MainPromoController(win: AppWindow) : PromoController(win) {
    val mainFragment: MainFragment
        get() {
            // Fails with a cast exception unless the window is an AndroidHostController whose
            // fragment is a MainFragment.
            val fragment = (getWindow() as AndroidHostController).fragment
            return (fragment as MainFragment)
        }

    /**
     * Positive-button handler of showLinkDialog. The dialog and button arguments are ignored, and
     * a null landscapeId throws IllegalStateException through checkNotNull.
     */
    private fun openLinkFromDialog(host: MainPromoController, landscapeId: String?, di: DialogInterface?, i: Int) {
        host.mainFragment.calreNoController.openCalreNo(checkNotNull(landscapeId))
    }

    private fun openStoreRatePageFromDialog(host: MainPromoController, di: DialogInterface?, i: Int) {
        val activity = host.mainFragment.requireActivity()
        YoModelHelper.openStoreRatePage(activity)
    }

    // Continues with the regular promos once the urgent promo is over, unless it was cancelled
    private val promoListener = object : EventListener<Promo> {
        override fun onEvent(value: Promo) {
            // Read before dispose(), so the promo's finish state is taken first.
            // setActivePromo(null) then frees the slot before showPromos starts anything new.
            val isCancelled = value.finishPending
            value.dispose()
            setActivePromo(null)
            if (isCancelled) {
                return
            }
            showPromos()
        }
    }

    /**
     * Runs only when remote config enables the event and its id matches. The feature is marked
     * seen right after starting, so later calls stop at the seen check and launch plus showPromos
     * start it at most once while that option persists.
     */
    private fun showRustorePromo(): Boolean {
        val remoteConfig = YoModel.remoteConfig
        val enabled = remoteConfig.isRustorePromoEvent
        if (!enabled) return false

        val eventId = remoteConfig.rustorePromoEventId
        if (eventId != "rustore_authored_landscape") return false

        val seen = GeneralOptions.wasFeatureSeen("rustore_authored_landscape")
        if (seen) return false

        val promo = PhotoLandscapeDialog(this)
        promo.isPriority = true
        startPromo(promo)
        GeneralOptions.markFeatureSeen("rustore_authored_landscape")
        return true
    }

    /**
     * Priority order is app update, notification permission, external storage alert, new landscape
     * notices, and then a version-gated chain in which the first matching branch wins.
     */
    override fun tryStartPrimaryPromo(): Boolean {
        if (FlexibleAppUpdateGuide.isUpdateNeeded()) {
            val promo = FlexibleAppUpdateGuide(this)
            promo.isPriority = true
            startPromo(promo)
            return true
        }

        if (NotificationPermissionGuide.shouldShowPermissionGuide()) {
            startPromo(NotificationPermissionGuide(this))
            return true
        }

        // The install location is logged to analytics on every call that gets past the first two
        // checks, whether or not the alert is then shown.
        val externalStorage = BuildFlags.isInstalledOnExternalStorage(Platform.instance.getContext())
        val map = HashMap<String?, Any?>()
        map["action"] = NameHashes.fromBoolean(externalStorage)
        Analytics.instance.logEvent("externalStorage", map)

        if (GeneralOptions.toShowExternalStorageAlert && externalStorage) {
            startPromo(ExternalStorageAlertPromo(this))
            return true
        }

        val homeId = YoModel.locationManager.resolveHomeId()
        val notifyLandscapes = LocationLandscapeUtil.findLandscapesToNotifyAbout(homeId)
        // When landscape notifications are not allowed, the landscapes are marked notified
        // instead, so they do not trigger this branch again.
        if (!notifyLandscapes.isEmpty()) {
            if (NotificationStatus.isLandscapeNotificationAllowed()) {
                val runnable = NewLandscapesPromo(this)
                startPromo(runnable)
                return true
            }
            LocationLandscapeUtil.markAllLandscapesNotified(homeId)
        }

        if (GeneralSettings.isNewLandscapesNotificationPending()) {
            if (NotificationStatus.isLandscapeNotificationAllowed()) {
                val runnable = NewLandscapesPromo(this)
                runnable.setNotificationPending(true)
                startPromo(runnable)
                return true
            }
            // Same pattern: a pending notice that cannot be shown is dropped rather than kept for
            // a later launch.
            GeneralSettings.setNewLandscapesNotificationPending(false)
        }

        val options = GeneralOptions
        // For example, installVersion 1300 with the radar feature already seen skips the first
        // branch. With waterOnPhoto unseen it then starts WaterOnPhotoPromo, since 1300 < 1335.
        val installVersion = options.installVersionCode
        if (installVersion < 1306 && !GeneralOptions.wasFeatureSeen("unlimitedRadar")
            && YoModel.remoteConfig.getBoolean("show_radar_button")
        ) {
            startPromo(UnlimitedRadarPromo(this))
            return true
        } else if (installVersion < 1335 && !GeneralOptions.wasFeatureSeen("waterOnPhoto")) {
            startPromo(WaterOnPhotoPromo(this))
            return true
        } else if (LocationInfoCache.get(homeId).isRussia
            && I18n.isRussianLocale()
            && !YoModel.remoteConfig.getString("sber_publish_url").equals("")
            && !GeneralOptions.wasFeatureSeen("sberPublish")
        ) {
            // Reached only with a Russian home location and locale, a non-empty sber_publish_url
            // in remote config and the feature not yet seen.
            startPromo(SberPublishPromo(this))
            return true
        } else if (installVersion <= 1344
            && YoModel.store === Store.RUSTORE && !options.ruSubscriptionOffered
        ) {
            startPromo(RuStoreSubscriptionGuide(this))
            return true
        } else if (installVersion < 1078 && !options.wasOpenAnyLandscapeSeen) {
            startPromo(OpenLandscapePromo(this))
            return true
        }

        return false
    }

    /**
     * Tries, in this order: the ocean update notice, the photo landscape offer, background
     * location, alarm clock, temperature notification, the exact alarm guide, landscape migration
     * and the radar button. The first that applies is started.
     */
    override fun tryStartSecondaryPromo(): Boolean {
        if (showUpdatePromo()) return true
        val locationInfo = LocationInfoCache.get(YoModel.locationManager.resolveHomeId())
        val currentTime = TimeUtil.getCurrentTime()
        val daylight = locationInfo.isDaylight(currentTime)

        if (!GeneralOptions.wasPhotoLandscapeMade && YoModel.isAuthorLandscapesSupported) {
            val launchCount = GeneralOptions.getNextOfferLaunchCount("photoLandscape")
            // A launch count of -1 disables the offer. Otherwise it waits until the session count
            // reaches the stored count, so a count of 5 with 4 sessions is skipped. It is also
            // offered only while it is daylight at the home location.
            if (launchCount != -1L && GeneralSettings.activitySessionCount >= launchCount && daylight) {
                startPromo(PhotoLandscapeDialog(this))
                return true
            }
        }

        val context = mainFragment.requireActivity()
        if (BackgroundLocationPromo.isBackgroundLocationPromoNeeded(context)) {
            startPromo(BackgroundLocationPromo(this))
            return true
        }

        val mainFragmentContext = mainFragment.requireContext()
        if (AlarmClockPromo.isNeeded(mainFragmentContext) && YoModel.isAlarmClockSupported) {
            startPromo(AlarmClockPromo(this))
            return true
        }

        val temperatureNotificationLaunchCount = GeneralOptions.getNextOfferLaunchCount("temperatureNotificationMissing")
        // Uses the same -1 and session-count rule as the photo landscape offer;
        // TemperatureNotificationPromo sets that count when its dialog is dismissed.
        if (TemperatureNotificationPromo.isTemperatureNotificationSupported()
            && temperatureNotificationLaunchCount != -1L
            && GeneralSettings.activitySessionCount >= temperatureNotificationLaunchCount
        ) {
            startPromo(TemperatureNotificationPromo(this))
            return true
        }

        // Shown only when exact alarms cannot be scheduled and at least one stored alarm is
        // enabled. Like the app update promo, it is marked priority.
        if (YoModel.isAlarmClockSupported && !AlarmUtil.canScheduleExactAlarms(mainFragment.requireContext())) {
            val alarms =
                Alarm.getAlarms(mainFragment.requireContext().contentResolver, null, arrayOf<String?>(null))
            if (alarms.any { it.enabled }) {
                val promo = ExactAlarmGuide(this)
                promo.isPriority = true
                startPromo(promo)
                return true
            }
        }

        val context2 = mainFragment.requireContext()
        if (AuthoredLandscapesMigrationPromo.isMigrationNeeded(context2)) {
            startPromo(AuthoredLandscapesMigrationPromo(this))
            return true
        }

        val radarWeatherValidator = mainFragment.getRadarWeatherValidator()
        // The radar promo also requires the main fragment to provide a radar weather validator.
        if (radarWeatherValidator != null && RadarWeatherPromo.shouldShow()) {
            startPromo(RadarWeatherPromo(this))
            return true
        }

        return false
    }

    /**
     * Offered to installs with a version code of at most 1045, until the feature id is seen. The
     * promo carries that same id as its featureId.
     */
    private fun showUpdatePromo(): Boolean {
        val updatePromoId = "com.yowindow.ocean" + "-update"
        if (GeneralOptions.wasFeatureSeen(updatePromoId)) {
            return false
        }
        if (GeneralOptions.installVersionCode <= 1045) {
            val promo = LandscapePromo(this, "com.yowindow.ocean", "ocean_promo_512")
            val card = promo.dialog
            card.setTitle(I18n.get("Updated"))
            // Fails with a cast exception if the landscape is missing from the collection, and
            // through error() if its manifest has no name.
            val manifest = (LandscapeInfoCollection.getOrNull("com.yowindow.ocean") as LandscapeInfo).manifest
            val landscapeName = manifest.name ?: error("Required value was null.")
            card.setSubtitle("${I18n.get(landscapeName)} - ${I18n.get("Updated")}")
            card.setText("🐳⛵🛳️ ${I18n.get("Fish and ships")}")
            promo.featureId = updatePromoId
            startPromo(promo)
            return true
        }
        return false
    }

    override fun tryStartUrgentPromo(): Boolean {
        if (BlockingPromo.isBackSoonRuNeeded()) {
            val p = BlockingPromo(this)
            // Only the blocking promo gets promoListener, so the regular promos follow it once it
            // ends without being cancelled.
            p.finishedEvent.add(promoListener)
            startPromo(p)
            return true
        } else if (showRustorePromo()) {
            return true
        }

        return false
    }

    override fun launch() {
        if (tryStartUrgentPromo()) return
        showPromos()
    }

    private fun showPromos() {
        if (showRustorePromo()) return

        if (GeneralOptions.isTutorialInspectorComplete || UiOptions.Hud.inspector.isVisible) {
            proceed()
        } else {
            onTutorialPending()
        }
    }

    private fun showExternalStorageWarningFromPromo() {
        // The checkbox starts checked with the text Show again. Its state is saved only from the
        // OK button, so cancelling the dialog leaves the option unchanged.
        val inflater = View.inflate(mainFragment.activity, Layouts.alertCheckbox, null)
        val checkBox = inflater.findViewById<View>(R.id.alert_checkbox) as CheckBox
        checkBox.setChecked(true)
        checkBox.setText(I18n.get("Show again"))

        val b = AlertDialog.Builder(mainFragment.activity)
        val title = I18n.get("YoWindow installed on an external storage.")
        b.setMessage(I18n.get("WARNING: YoWindow Wallpaper and Widgets may NOT be available when YoWindow is installed on an external storage (SD card)."))
            .setView(inflater)
            .setCancelable(true)
            .setTitle(title)
            .setPositiveButton("OK") { dialog, which ->
                saveExternalStorageAlertChoice(
                    checkBox,
                    dialog,
                    which
                )
            }
        val dialog = b.create()
        dialog.show()
    }

    /**
     * Unchecking turns off toShowExternalStorageAlert, which tryStartPrimaryPromo requires before
     * it starts the alert again.
     */
    private fun saveExternalStorageAlertChoice(checkBox: CheckBox, di: DialogInterface?, i: Int) {
        val checked = checkBox.isChecked
        GeneralOptions.toShowExternalStorageAlert = checked
        YoModel.options.apply()
    }

    /**
     * Shows the trial guide of the requested landscape; a running guide is finished first.
     */
    fun openGuide(request: GuideLinkRequest) {
        // Uses the host and landscape id carried by the request, not this controller.
        startPromo(LandscapeTrialGuide(request.host, request.landscapeId))
    }

    fun showLinkDialog(title: String?, message: String?, landscapeId: String?) {
        val builder = AlertDialog.Builder(mainFragment.activity)
        builder.setTitle(title)
            .setMessage(message)
            .setCancelable(true)
            .setIcon(R.mipmap.ic_launcher)
            .setPositiveButton(I18n.get("Open")) { dialog, which ->
                openLinkFromDialog(
                    this,
                    landscapeId,
                    dialog,
                    which
                )
            }
        val dialog = builder.create()
        dialog.show()
    }

    /**
     * The Update button opens the store rate page through YoModelHelper.
     */
    fun showUpdateDialog(title: String?) {
        val message = I18n.get("You need to update YoWindow")
        val builder = AlertDialog.Builder(mainFragment.activity)
        builder.setMessage(message)
            .setCancelable(true)
            .setIcon(R.mipmap.ic_launcher)
            .setTitle(title)
            .setPositiveButton(I18n.get("Update")) { dialog, which ->
                openStoreRatePageFromDialog(
                    this,
                    dialog,
                    which
                )
            }
        val dialog = builder.create()
        dialog.show()
    }

    /**
     * Finishes right after showing the dialog, so the promo does not wait for the user's answer.
     */
    private inner class ExternalStorageAlertPromo(host: MainPromoController) : HostedPromo(host) {

        override fun onStart() {
            showExternalStorageWarningFromPromo()
            finish()
        }
    }
}
