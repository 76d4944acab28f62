package yo.app

import android.app.Activity
import android.app.AlertDialog
import android.app.WallpaperManager
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.WindowInsets
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.leanback.app.GuidedStepSupportFragment
import androidx.lifecycle.ViewModelProvider

import geo.dialog.RadioChoiceDialog

import guidance.SettingsFragment

import image.ImageData

import com.squareup.picasso.Picasso

import landscape.storage.StorageHelper

import app.main.DebugDialogController
import app.main.MainFragment

import core.DeviceProfile

import app.landscape.PreparePhotoForInferenceTask

import app.host.ActivityResultController

import app.activity.ActivityUtils

import kotlin.jvm.internal.Ref

import geolocation.AndroidLocationService
import l9.PopupHandler

import util.NameHashes

import build.BuildFlags
import bundleutil.BundleWriter

import app.host2.AndroidHostController
import app.host3.ServiceFactory

import window.WizardHandlerBase
import window.WizardResult

import app.calvedor.AndroidCalveDorViewModel
import app.calvedor.CalveDorFragment
import app.dialogs.AndroidInfoDialog
import app.dialogs.AndroidLandscapeDialog
import app.dialogs.AndroidNativeDialog
import app.dialogs.AndroidPromoDialog
import app.dialogs.InfoDialog
import app.dialogs.LandscapeDialog
import app.dialogs.PromoDialog
import ui.NativeDialog

import appwindow.ContentController
import geolocation.LocationService
import rd.SkyMaskView

import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.task.FunctionTask
import rs.lib.mp.task.Task3
import rs.lib.mp.task.TaskEvent

import core.DebugFlags
import core.Log

import app.host2.AndroidContentController

import i18n.Localizer

import app.image.CaptureIntent
import app.image.CaptureUri

import app.image.ImagePicker
import streams.ByteArrayStreamProvider as InputStreamProviderByteArray

import y8.DaydreamWindow

import yo.lib.mp.model.Store
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.YoModelHelper
import yo.lib.mp.model.options.SoundOptions
import yo.lib.mp.model.landscapeStorage
import yo.lib.mp.model.location.LocationInfoCache
import radar.RadarFragment
import ui.ReportWeatherDialog
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.storage.UrlContent
import yo.lib.mp.model.storage.YoStorage
import yo.lib.mp.model.ui.GeoLandscapeBindingDialogViewModel
import yo.lib.mp.model.ui.LandscapeOrganizerResult
import yo.lib.mp.model.weather.alert.WeatherAlertReport
import yo.tv.TvFragment

/**
 * Android side of the wizard handler: each override turns a platform-neutral request from
 * WizardHandlerBase into fragment calls, dialogs, intents or activity-result round trips on the
 * host's current fragment. Most members cast that fragment to MainFragment, and a few cast it to
 * TvFragment, so each call assumes the matching device profile.
 */
class AuthorWizardHandler(awin: AndroidHostController) : WizardHandlerBase(awin) {
    /**
     * Same object as awin, kept under its concrete AndroidHostController type so host-only calls
     * such as showSaveLandscapeDialog and reloadLandscape need no cast.
     */
    private val host: AndroidHostController = awin

    /**
     * Re-read from host on every access, so callers always get the fragment the host holds at that
     * moment.
     */
    private val hostFragment: Fragment
        get() = host.fragment

    /**
     * Unchecked cast: it throws ClassCastException when the host holds another fragment type, such
     * as TvFragment on TV.
     */
    private val mainFragment: MainFragment
        get() = this.hostFragment as MainFragment

    /**
     * Offers to save only when the organizer changed a landscape, the Storage Access Framework is
     * available and landscape storage is not yet initialized; in every other case it does nothing.
     */
    private fun handleOrganizerResult(result: LandscapeOrganizerResult) {
        if (result.isLandscapeModified && StorageHelper.isSafAvailable() && !YoStorage.landscapeStorage.isInitialized) {
            this.host.showSaveLandscapeDialog()
        }
    }

    /**
     * Reads the picture in two stages, raw bytes and then a JPEG prepared for inference, and
     * passes the result to callback once the task group finishes. rawImage is a shared holder: the
     * stage handlers write it and the group's finish handler reads it, so the callback gets null
     * whenever either stage yields nothing.
     */
    private fun loadPhotoFromUri(uri: Uri, callback: (ImageData?) -> Unit) {
        val rawImage = Ref.ObjectRef<ImageData?>()
        val taskGroup = Task3()
        val photoLoadTask = PhotoLoadTask(uri)
        // The preparation stage is queued from the load task's finish handler, because its input
        // bytes only exist after loading.
        photoLoadTask.onFinishSignal.add { it: TaskEvent -> this.queuePhotoPreparation(photoLoadTask, taskGroup, rawImage, it) }
        taskGroup.add(photoLoadTask)
        // Registered after the load task is added; it hands over whatever rawImage holds when the
        // group ends.
        taskGroup.onFinishSignal.add { it: TaskEvent -> this.passImageToCallback(callback, rawImage, it) }
        taskGroup.start()
    }

    private fun queuePhotoPreparation(photoLoadTask: PhotoLoadTask, taskGroup: Task3, rawImage: Ref.ObjectRef<ImageData?>, it: TaskEvent) {
        // No bytes loaded: nothing is queued, rawImage stays null and the callback later receives
        // null.
        if (photoLoadTask.getResult() == null) {
            return
        }
        Log.d("MelvaDex.Wizard", "picked photo bytes loaded")
        val provider = InputStreamProviderByteArray(checkNotNull(photoLoadTask.getResult()))
        // The preparation task reads through a byte-array stream provider wrapping the loaded
        // bytes; 1920 is passed as given.
        val preparePhotoForInferenceTask = PreparePhotoForInferenceTask(provider, 1920)
        preparePhotoForInferenceTask.onFinishSignal.add { it: TaskEvent -> this.storeRawPhoto(rawImage, preparePhotoForInferenceTask, it) }
        // Added to the same group instead of started alone, because the group's finish handler
        // reads rawImage and must come after this stage.
        taskGroup.add(preparePhotoForInferenceTask)
    }

    private fun storeRawPhoto(rawImage: Ref.ObjectRef<ImageData?>, preparePhotoForInferenceTask: PreparePhotoForInferenceTask, it: TaskEvent) {
        Log.d("MelvaDex.Wizard", "prepared photo for inference")
        val bytes = preparePhotoForInferenceTask.jpegBytes
        // Keeps the prepared JPEG bytes, or null when preparation produced none; the -1 arguments
        // are passed as given.
        rawImage.element = if ((bytes != null)) ImageData(bytes, -1, -1) else null
    }

    private fun passImageToCallback(callback: (ImageData?) -> Unit, rawImage: Ref.ObjectRef<ImageData?>, it: TaskEvent) {
        callback(rawImage.element)
    }

    private fun ignoreDialogClick(di: DialogInterface?, i: Int) {
    }

    /**
     * Pins the chosen location as home and turns geolocation off, so the fixed id is used instead
     * of a detected position; apply() commits both changes together.
     */
    private fun setHomeLocation(locationId: String, di: DialogInterface, i: Int) {
        val homeId = locationId

        val locationManager = YoModel.locationManager
        locationManager.setFixedHomeId(homeId)
        locationManager.setGeoLocationOn(false)
        locationManager.apply()
    }

    private fun focusPositiveButton(dialog: AlertDialog, di: DialogInterface?) {
        // -1 is DialogInterface.BUTTON_POSITIVE, the "Yes" button; focus is also allowed in touch
        // mode so it is the focused button when the dialog appears.
        val button = dialog.getButton(-1)
        button.isFocusable = true
        button.isFocusableInTouchMode = true
        button.requestFocus()
    }

    /**
     * Schedules the "sale" offer for a later launch only when the flag is true; false leaves the
     * schedule as showSaleOffer set it.
     */
    private fun scheduleSaleOffer(z: Boolean) {
        if (!z) {
            return
        }
        GeneralOptions.scheduleNextLaunchOffer("sale", 2)
    }

    private fun startPurchase() {
        val activity = mainFragment.requireActivity()
        ActivityUtils.openAppStore(activity)
    }

    private fun invokeOnFinish(onFinish: (String?) -> Unit, viewModel: GeoLandscapeBindingDialogViewModel, di: DialogInterface?) {
        onFinish(viewModel.selectedId.value)
    }

    private fun onOrganizerDone(l: ((LandscapeOrganizerResult) -> Unit)?, it: LandscapeOrganizerResult) {
        l?.invoke(it)
        handleOrganizerResult(it)
    }

    /**
     * Builds and shows the sale dialog: localized texts, a discount image loaded from the server,
     * and a "Remind Me Later" checkbox that, while ticked, reschedules the offer when the dialog
     * closes.
     */
    private fun showSaleOffer() {
        val tag = "sale"

        // Sets the stored next-offer count for the "sale" tag to -1 before the dialog opens;
        // scheduleSaleOffer overwrites it only when the checkbox is ticked.
        GeneralOptions.setNextOfferLaunchCount(tag, -1)
        val view = LayoutInflater.from(this.hostFragment.activity).inflate(R.layout.sale_dialog_layout, null)
        val discount = YoModel.licenseManager.discountPercent
        (view.findViewById<View?>(R.id.name) as TextView).text = "YoWindow - ${Localizer.translate("Full Version")}"
        (view.findViewById<View?>(R.id.sale) as TextView).text = Localizer.format("Sale! {0}% off", "" + discount)

        val summaryView = view.findViewById<TextView>(R.id.summary)
        // Default two-line summary; it is replaced by a three-item list when a translation for
        // "Forecast in notification area" exists.
        var summaryText = """            ${Localizer.translate("No ads, no limitations, all landscapes available")}
            - ${Localizer.translate("Forecast in notification area")}
            """.trimIndent()
        if (Localizer.translateOrNull("Forecast in notification area") != null) {
            summaryText = """                - ${Localizer.translate("No advertising")}
                - ${Localizer.translate("All landscapes available")}
                - ${Localizer.translate("Forecast in notification area")}
                """.trimIndent()
        }
        summaryView.text = summaryText
        val alertCheckBox = view.findViewById<CheckBox>(R.id.alert_checkbox)
        alertCheckBox.visibility = View.VISIBLE
        // Ticked by default, so closing the dialog reschedules the offer unless the user unticks
        // it.
        alertCheckBox.isChecked = true
        alertCheckBox.setText(Localizer.translate("Remind Me Later"))
        val builder = androidx.appcompat.app.AlertDialog.Builder(hostContext)
        builder.setView(view).setCancelable(true)
        val dialog = builder.create()
        val button = view.findViewById<Button>(R.id.add_button)
        button.text = Localizer.translate("Get Full Version")

        // The button and the image both start the purchase and then dismiss the dialog, which also
        // runs the dismiss listener below.
        button.setOnClickListener { view1 ->
            startPurchase()
            dialog.dismiss()
        }
        val saleImage = view.findViewById<ImageView>(R.id.image)
        saleImage.setOnClickListener { view1 ->
            startPurchase()
            dialog.dismiss()
        }
        // Image URL is the sale path with the discount appended, then a language folder; for
        // example a discount of 30 and language "de" give ".../img/forever/sale30/de.png".
        var url = "http://" + YoModel.rootDomain + "/img/forever/sale"

        url += discount
        var localePart = Localizer.language(Localizer.locale())
        // Ukrainian is mapped to the Russian image before the list check.
        if ("uk" == localePart) {
            localePart = "ru"
        }
        // Sale images exist only for these languages, others fall back to English
        val ar = "en,ru,cs,de,es,fr,it,ja,kr,pl,pt,tr".split(",").toTypedArray()
        val contains = NameHashes.contains(ar, localePart)
        if (!contains) {
            localePart = "en"
        }
        // fit() scales the image to the ImageView's size; the placeholder shows until the download
        // finishes or if it fails.
        Picasso.get().load("$url/$localePart.png").fit().placeholder(R.drawable.thumbnail_placeholder).into(saleImage)
        dialog.setCanceledOnTouchOutside(true)
        dialog.setOnCancelListener { di ->
            scheduleSaleOffer(alertCheckBox.isChecked)
        }
        // Captured once so the dismiss listener reaches the same fragment that
        // onBeforeNativeWindowOpen was called on, even if host.fragment changes while the dialog
        // is open.
        val mainFragment = this.mainFragment
        dialog.setOnDismissListener { di ->
            scheduleSaleOffer(alertCheckBox.isChecked)
            // Pairs with onBeforeNativeWindowOpen just before show(), so each opening of this
            // dialog is matched by one closing call.
            mainFragment.onAfterNativePopupClosed()
        }
        mainFragment.onBeforeNativeWindowOpen()
        dialog.show()
    }

    /**
     * Runs from the cutout fragment's attach event: the view model is obtained through the
     * fragment's own ViewModelProvider, loaded with the landscape, photo, thumbnail and callback,
     * and told to pop the child back stack when it finishes.
     */
    private fun attachCutoutFragment(cutoutFragment: CalveDorFragment, landscapeId: String, photo: ImageData, thumbnail: ImageData?, callback: (WizardResult.Action, ImageData?) -> Unit, it: Fragment) {
        Log.i("cutoutFragment.onAttached()")
        val viewModel = ViewModelProvider(cutoutFragment).get(AndroidCalveDorViewModel::class.java)
        viewModel.beforeOpenView(landscapeId, photo, thumbnail, callback)
        viewModel.onFinish = { popChildFragments() }
    }

    private fun popChildFragments() {
        // Removes the top entry of the host's child back stack, which attachEditLandscape fills
        // with the cutout fragment.
        hostFragment.childFragmentManager.popBackStack()
    }

    /**
     * Launches the system picker and waits for its result under request code 24; the same code is
     * used to register the listener and to start the activity so the result reaches this listener.
     */
    private fun pickImageFromGallery(callback: (ImageData?) -> Unit) {
        val intent = ImagePicker.createIntent()
        val controller = mainFragment.activityResultController
        controller.registerListener(24, object : ObjectEventListener<ActivityResultController.ActivityResult> {
            fun onResult(result: ActivityResultController.ActivityResult) {
                val data = result.data
                // No result data or no URI, for example when the picker is cancelled, reports null
                // to the callback right away.
                val uri = if ((data != null)) data.getData() else null
                if (uri != null) {
                    Log.d("MelvaDex.Wizard", "picked photo $uri")
                    loadPhotoFromUri(uri, callback)
                } else {
                    callback(null)
                }
            }

            override fun onEvent(e: ActivityResultController.ActivityResult) {
                onResult(e)
            }
        })
        controller.startForResultFromFragment(24, this.hostFragment, intent)
    }

    /**
     * Creates a capture URI and camera intent, then waits under request code 26; if either cannot
     * be created the callback gets null immediately and no activity is started.
     */
    private fun pickImageFromCamera(callback: (ImageData?) -> Unit) {
        val hostContext = hostFragment.requireContext()
        val captureUri = CaptureUri.create(hostContext)
        if (captureUri == null) {
            callback(null)
            return
        }
        val activity = hostFragment.requireActivity()
        val intent = CaptureIntent.create(activity, captureUri)
        if (intent == null) {
            callback(null)
            return
        }
        val controller = mainFragment.activityResultController
        // The listener reads the photo from captureUri, the location handed to the camera intent,
        // rather than from the result's data.
        controller.registerListener(26, PickedPhotoListener(captureUri, this, callback))
        controller.startForResultFromFragment(26, this.hostFragment, intent)
    }

    /**
     * Opens a chooser for a mailto: SENDTO intent with recipient, subject and body as extras;
     * returns true once the chooser is started, and false with a toast when no activity can handle
     * it.
     */
    override fun sendEmail(email: String, subject: String, text: String): Boolean {
        val emailIntent = Intent("android.intent.action.SENDTO")
        emailIntent.setType("message/rfc822")
        emailIntent.setData(Uri.parse("mailto:"))
        emailIntent.putExtra("android.intent.extra.EMAIL", arrayOf(email))
        emailIntent.putExtra("android.intent.extra.SUBJECT", subject)
        emailIntent.putExtra("android.intent.extra.TEXT", text)
        try {
            this.hostFragment.startActivity(Intent.createChooser(emailIntent, "Send mail..."))
            return true
        }
        catch (e: ActivityNotFoundException) {
            Toast.makeText(hostActivity, "There are no email clients installed.", Toast.LENGTH_SHORT).show()
            return false
        }
    }

    override fun showMessage(title: String, message: String) {
        mainFragment.showMessage(title, message)
    }

    /**
     * Routes back navigation to whichever fragment type is hosted; any other fragment type ignores
     * the request.
     */
    override fun handleBack() {
        val fragment = this.hostFragment
        if (fragment is MainFragment) {
            fragment.navigateBack()
        } else if (fragment is TvFragment) {
            fragment.navigateBack()
        }
    }

    override fun unlockOrientation() {
        // SCREEN_ORIENTATION_USER lets rotation follow the user's setting, undoing lockPortrait.
        hostActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER)
    }

    val hostActivity: Activity
        get() = hostFragment.requireActivity()

    val hostContext: Context
        get() = hostFragment.requireContext()

    override fun checkLandscapeStorage() {
        // Same condition as handleOrganizerResult, without requiring a modified landscape.
        if (StorageHelper.isSafAvailable() && !YoStorage.landscapeStorage.isInitialized) {
            this.host.showSaveLandscapeDialog()
        }
    }

    override fun createContentProvider(): ContentController {
        return AndroidContentController(host)
    }

    override fun selectLandscape(landscapeId: String, callback: () -> Unit) {
        // On TV the TV screen's window shows the landscape.
        if (DeviceProfile.isTv()) {
            // The host selects the landscape directly and the callback runs right away, before
            // returning.
            host.selectLandscape(landscapeId, true)
            callback()
            return
        }
        mainFragment.selectLandscape(landscapeId, callback)
    }

    /**
     * Decides whether the live wallpaper option is offered. It starts from whether either
     * wallpaper intent resolves, is forced to true on API 30 and later, and is then cleared if the
     * system disallows setting a wallpaper (API 24+) or lacks wallpaper support. Example: API 31
     * with setting disallowed gives true, then false.
     */
    override fun isWallpaperAvailable(): Boolean {
        // Builds for the Amazon store never offer the wallpaper.
        if (YoModel.store === Store.AMAZON) {
            return false
        }
        val wallpaperManager = WallpaperManager.getInstance(this.hostFragment.activity)
        // Targets this package's own live wallpaper service by class name.
        val wallpaperComponent = ComponentName(this.hostActivity.getPackageName(), "yo.wallpaper.Wallpaper")
        val changeWallpaperIntent = Intent("android.service.wallpaper.CHANGE_LIVE_WALLPAPER")
        changeWallpaperIntent.putExtra("android.service.wallpaper.extra.LIVE_WALLPAPER_COMPONENT", wallpaperComponent)
        var result = BuildFlags.canResolveIntent(this.hostFragment.requireActivity(), changeWallpaperIntent)
        if (!result) {
            // Falls back to the generic live wallpaper chooser when the direct change intent
            // cannot be resolved.
            val chooseIntent = Intent("android.service.wallpaper.LIVE_WALLPAPER_CHOOSER")
            result = BuildFlags.canResolveIntent(this.hostFragment.requireActivity(), chooseIntent)
        }
        if (Build.VERSION.SDK_INT >= 30) {
            result = true
        }
        try {
            if (Build.VERSION.SDK_INT >= 24 && !wallpaperManager.isSetWallpaperAllowed) {
                result = false
            }
            if (!wallpaperManager.isWallpaperSupported) {
                result = false
            }
            return result
        } catch (ignore: Exception) {
            return false
        }
    }

    override fun updateParallax() {
        // Release builds use the base behaviour; debug and test builds open the debug screen
        // instead.
        if (!DebugFlags.isDebug && !DebugFlags.isTest) {
            super.updateParallax()
            return
        }
        mainFragment.openDebugScreen()
    }

    override fun lockPortrait() {
        hostActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
    }

    override fun createLocationProvider(): LocationService {
        val hostContext = hostFragment.requireContext()
        return AndroidLocationService(hostContext)
    }

    override fun askHomeLocation(locationId: String) {
        val info = LocationInfoCache.get(locationId)
        // Confirmation dialog; only "Yes" changes the home location, "No" closes it with no
        // effect.
        val builder = AlertDialog.Builder(hostFragment.requireContext())
        val title = Localizer.format("Are you sure to set {0} as home?", info.formatTitle())
        builder.setMessage(Localizer.translate("\"Home\" is opened on app launch"))
        builder.setTitle(title)
        builder.setNegativeButton(Localizer.translate("No"), DialogInterface.OnClickListener { di, i -> ignoreDialogClick(di, i) })
        builder.setPositiveButton(Localizer.translate("Yes"), DialogInterface.OnClickListener { di, i -> setHomeLocation(locationId, di, i) })
        val dialog = builder.create()
        dialog.setOnShowListener { di -> focusPositiveButton(dialog, di) }
        dialog.show()
    }

    /**
     * Returns false without acting in release builds; in debug or test builds it opens the debug
     * screen and returns true.
     */
    override fun handleBackPressed(): Boolean {
        if (!DebugFlags.isDebug && !DebugFlags.isTest) {
            return false
        }
        mainFragment.openDebugScreen()
        return true
    }

    override fun showWeatherAlert(locationId: String, alertReport: WeatherAlertReport) {
        // When the host's state is 2 the host is treated as a DaydreamWindow and refreshed instead
        // of showing the alert.
        if (host.state == 2) {
            (host as DaydreamWindow).refreshDaydream()
            return
        }
        hostFragment.let { (it as MainFragment).showWeatherAlert(locationId, alertReport) }
    }

    override fun refreshWeather() {
        mainFragment.refreshWeather()
    }

    override fun openDebugDialog() {
        val controller = (this.hostFragment as MainFragment).overflowMenuController
        DebugDialogController(controller).show()
    }

    /**
     * onFinish runs on every dismissal, with whatever id the view model holds then, which may be
     * null.
     */
    override fun showLandscapeBinding(viewModel: GeoLandscapeBindingDialogViewModel, onFinish: (String?) -> Unit) {
        val dialog = RadioChoiceDialog(viewModel, this.hostActivity).createDialog()
        dialog.setOnDismissListener { di -> invokeOnFinish(onFinish, viewModel, di) }
        dialog.show()
    }

    /**
     * Opens the landscape organizer. A stopped window does nothing and l is never called. On TV
     * only skyThemeId is passed and l is not called; otherwise bindingProps become a bundle (null
     * stays null) and l runs when the organizer returns.
     */
    override fun organizeLandscape(skyThemeId: String?, bindingProps: Map<*, *>?, l: ((LandscapeOrganizerResult) -> Unit)?) {
        if (win.isStopped) {
            return
        }
        if (DeviceProfile.isTv()) {
            (this.hostFragment as TvFragment).openLandscapeOrganizer(skyThemeId)
            return
        }
        val controller = (this.hostFragment as MainFragment).landscapeOrganizer
        val contextIds = bindingProps?.let { BundleWriter.fromMap(it as Map<String, Any?>) }
        // onOrganizerDone calls l first and then checks whether to offer saving the modified
        // landscape.
        controller.openLandscapeOrganizer(contextIds) { it -> this.onOrganizerDone(l, it) }
    }

    override fun showBannerAd() {
        host.showBannerAd()
    }

    override fun showMenu() {
        mainFragment.showMenu()
    }

    override fun showPopupMenu() {
        mainFragment.overflowMenuController.open()
    }

    override fun showSettings() {
        // On TV the settings are the TV settings steps, shown over the TV screen.
        if (DeviceProfile.isTv()) {
            GuidedStepSupportFragment.add(hostFragment.requireActivity().supportFragmentManager, SettingsFragment())
            return
        }
        mainFragment.openSettings()
    }

    override fun openLocationSearch() {
        mainFragment.openLocationSearch()
    }

    /**
     * Subscription-powered licenses go straight to the purchase screen; others get the sale
     * dialog.
     */
    override fun onSaleRequested() {
        if (YoModel.licenseManager.isSubscriptionPowered()) {
            // Offered again after the sale's launch delta, as the sale dialog's "Remind Me Later"
            // does when left ticked.
            GeneralOptions.scheduleNextLaunchOffer("sale", 2)
            // Persists the schedule before leaving for the purchase screen.
            YoModel.options.apply()
            ActivityUtils.openPurchase(this.mainFragment.requireContext(), true)
            return
        }
        showSaleOffer()
    }

    override fun openOptions() {
        (this.hostFragment as TvFragment).getRootFragment().openNavigation()
    }

    /**
     * Opens the overflow menu, then records the discount sale feature as seen, but only for free
     * users in sale mode with a non-null feature id not already seen; otherwise nothing is
     * recorded.
     */
    override fun markSaleSeen() {
        (this.hostFragment as MainFragment).overflowMenuController.open()
        val instance = YoModel
        val featureId = instance.licenseManager.getDiscountSaleFeatureId()
        var featureSeen = false
        if (featureId != null) {
            if (GeneralOptions.wasFeatureSeen(featureId)) {
                featureSeen = true
            }
        }
        val noOffer = !YoModel.isFree || !instance.licenseManager.isSaleMode() || featureSeen
        if (noOffer || featureId == null) {
            return
        }
        GeneralOptions.markFeatureSeen(featureId)
    }

    /**
     * Replaces the edit container with a new cutout fragment; its view model is set up only when
     * the fragment's attach event fires.
     */
    override fun attachEditLandscape(landscapeId: String, photo: ImageData, thumbnail: ImageData?, callback: (WizardResult.Action, ImageData?) -> Unit) {
        val fragmentManager = hostFragment.childFragmentManager
        val transaction = fragmentManager.beginTransaction()
        val id = R.id.landscape_edit_fragment
        val cutoutFragment = CalveDorFragment()
        cutoutFragment.attachEvent.add { it: Fragment -> this.attachCutoutFragment(cutoutFragment, landscapeId, photo, thumbnail, callback, it) }
        // The fragment is added to the back stack so that finishing, through popChildFragments,
        // removes it with one pop.
        transaction.replace(id, cutoutFragment).addToBackStack(null).commit()
    }

    override fun hideSplash() {
        mainFragment.hideSplash()
    }

    /**
     * PopupHandler is returned as the SkyMaskView, built from the host fragment and the given sky
     * ids, theme and sunrise phase.
     */
    override fun createSkyMaskView(skyIds: String?, theme: String?, sunrisePhase: Int): SkyMaskView {
        return PopupHandler(this.hostFragment, skyIds, theme, sunrisePhase)
    }

    /**
     * Dispatches by source; a Url source skips the activity round trip and loads the parsed URI
     * directly. For any other source type the callback is not called.
     */
    override fun pickImageFrom(source: WizardHandlerBase.Source, format: ImageData.Format, callback: (ImageData?) -> Unit) {
        Log.d("MelvaDex.Wizard", "pickImageFrom: $source")
        if (source == WizardHandlerBase.Source.Gallery) {
            pickImageFromGallery(callback)
        } else if (source == WizardHandlerBase.Source.Camera) {
            pickImageFromCamera(callback)
        } else if (source is WizardHandlerBase.Source.Url) {
            val uri: Uri = Uri.parse(source.url)
            loadPhotoFromUri(uri, callback)
        }
    }

    override fun createDialog(): NativeDialog = AndroidNativeDialog(hostActivity)

    override fun createLandscapeDialog(title: String, message: String?, type: Int): LandscapeDialog = AndroidLandscapeDialog(hostActivity, title, message, type)

    override fun createInfoDialog(): InfoDialog = AndroidInfoDialog(hostActivity)

    override fun createPromoDialog(): PromoDialog = AndroidPromoDialog(hostActivity)

    override fun showReportWeather() {
        val locationManager = YoModel.locationManager
        // checkNotNull throws IllegalStateException when the selected location id cannot be
        // resolved.
        val locationId = checkNotNull(locationManager.resolveId(locationManager.selectedId))
        val controller = mainFragment.activityResultController
        // The weather settings screen's "Fix Weather" finishes with result code 1.
        controller.registerListener(27, ObjectEventListener<ActivityResultController.ActivityResult> { result ->
            if (result.resultCode == 1) ReportWeatherDialog(hostActivity, locationId).show()
        })
        // Request code 27 matches the listener registered just above.
        controller.startForResultFromFragment(27, hostFragment, Intent().setClassName(hostContext, "yo.host.ui.options.WeatherSettingsActivity"))
    }

    override val isSoundEnabled: Boolean
        get() = SoundOptions.volume > 0

    override fun showRateDialog() {
        val activity = hostActivity
        // Cleared and applied before the review request, so the prompt is no longer marked as
        // required whatever the request does.
        GeneralOptions.isRateRequired = false
        YoModel.options.apply()
        // The lambda handed to requestReview opens the store's rate page.
        ServiceFactory().createLogger().requestReview(activity) { YoModelHelper.openStoreRatePage(activity) }
    }

    override fun toggleRadar() {
        val locationManager = YoModel.locationManager
        val locationId = checkNotNull(locationManager.resolveId(locationManager.selectedId))
        // Coordinates come from the location info cache for the resolved id and are passed to the
        // radar screen as arguments.
        val position = LocationInfoCache.get(locationId).earthPosition
        val args = RadarFragment.createArguments(position.getLatitude(), position.getLongitude(), locationId)
        hostFragment.startActivity(Intent().setClassName(hostContext, "yo.radar.RadarActivity").putExtras(args))
    }

    override fun reload(landscapeId: String, callback: () -> Unit) {
        // The callback runs before the reload request is sent, not after it completes.
        callback()
        host.reloadLandscape(false)
    }

    override fun flush() {
        mainFragment.testController.show()
    }

    override fun openCurrentSettings() {
        hostFragment.startActivity(Intent().setClassName(hostContext, "yo.weather.ui.mp.CurrentWeatherSettingsActivity"))
    }

    override fun openLandscapes() {
        // Unlike organizeLandscape, this goes through the window and skips its stopped and TV
        // checks.
        win.openLandscapeOrganizer()
    }

    /**
     * Task that fetches the URI's bytes in doRun; getResult stays null until the run ends, or for
     * good if nothing was loaded.
     */
    internal class PhotoLoadTask(private val uri: Uri) : FunctionTask() {
        private var photoBytes: ByteArray? = null

        override fun doRun() {
            setPhotoBytes(UrlContent.loadBytes(uri))
        }

        override fun getResult(): ByteArray? {
            return this.photoBytes
        }

        fun setPhotoBytes(b: ByteArray?) {
            photoBytes = b
        }
    }

    /**
     * Camera result listener that ignores the result payload and loads the photo from the URI
     * given at construction.
     */
    internal class PickedPhotoListener(private val uri: Uri, private val handler: AuthorWizardHandler, private val callback: (ImageData?) -> Unit) : ObjectEventListener<ActivityResultController.ActivityResult> {
        fun onPhotoPicked(result: ActivityResultController.ActivityResult) {
            Log.d("MelvaDex.Wizard", "picked photo " + uri.toString())
            handler.loadPhotoFromUri(uri, callback)
        }

        override fun onEvent(value: ActivityResultController.ActivityResult) {
            onPhotoPicked(value)
        }
    }

    override fun enterGameMode() {
        // API 30 and later hide the bars through WindowInsetsController; older versions use system
        // UI flags, with IMMERSIVE_STICKY keeping the bars hidden after a swipe briefly shows
        // them.
        if (Build.VERSION.SDK_INT >= 30) {
            hostActivity.window.insetsController?.hide(WindowInsets.Type.systemBars())
        } else {
            hostActivity.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        }
    }

    override fun exitGameMode() {
        if (Build.VERSION.SDK_INT >= 30) {
            hostActivity.window.insetsController?.show(WindowInsets.Type.systemBars())
        } else {
            // SYSTEM_UI_FLAG_VISIBLE clears the fullscreen, hide-navigation and immersive flags
            // set in enterGameMode.
            hostActivity.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
        }
    }

    override fun share(title: String, text: String) {
        // Plain-text share intent; the chooser uses title as its heading.
        val intent = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
        hostActivity.startActivity(Intent.createChooser(intent, title))
    }
}
