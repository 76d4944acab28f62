package window

import appwindow.ContentController
import rd.SkyMaskView
import appwindow.NativeUi
import core.DebugFlags
import geolocation.LocationService
import image.ImageData
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.ui.GeoLandscapeBindingDialogViewModel
import yo.lib.mp.model.ui.LandscapeOrganizerResult
import yo.lib.mp.model.weather.alert.WeatherAlertReport

/**
 * The window's [NativeUi] as the platform's handler implements it: the window's requests go to the
 * handler's hooks below.
 */
abstract class WizardHandlerBase(protected val win: AppWindow) : NativeUi() {
    /**
     * Where a photo for a new landscape comes from.
     */
    sealed class Source {
        object Gallery : Source()
        object Camera : Source()
        class Url(val url: String) : Source()
    }

    abstract fun showMessage(title: String, message: String)

    abstract fun handleBack()

    /**
     * True when the back press was taken.
     */
    abstract fun handleBackPressed(): Boolean

    abstract fun unlockOrientation()

    abstract fun lockPortrait()

    abstract fun checkLandscapeStorage()

    abstract fun selectLandscape(landscapeId: String, callback: () -> Unit)

    abstract fun createContentProvider(): ContentController

    abstract fun isWallpaperAvailable(): Boolean

    open fun updateParallax() {
        win.accelerometerController.setParallaxEnabled(GeneralOptions.parallax.isEnabled && !DebugFlags.isTest)
    }

    /**
     * The device's location service for the model's geo location.
     */
    abstract fun createLocationProvider(): LocationService

    abstract fun askHomeLocation(locationId: String)

    abstract fun showWeatherAlert(locationId: String, alertReport: WeatherAlertReport)

    abstract fun refreshWeather()

    abstract fun openDebugDialog()

    abstract fun showLandscapeBinding(viewModel: GeoLandscapeBindingDialogViewModel, onFinish: (String?) -> Unit)

    abstract fun organizeLandscape(skyThemeId: String?, bindingProps: Map<*, *>?, l: ((LandscapeOrganizerResult) -> Unit)?)

    abstract fun showBannerAd()

    abstract fun showPopupMenu()

    abstract fun showSettings()

    /** Opens the location search; the picked location is shown. */
    abstract fun openLocationSearch()

    abstract fun onSaleRequested()

    abstract fun openOptions()

    abstract fun markSaleSeen()

    /**
     * Opens the sky cutout page for [photo]; [callback] gets the user's choice and the sky mask.
     */
    abstract fun attachEditLandscape(landscapeId: String, photo: ImageData, thumbnail: ImageData?, callback: (WizardResult.Action, ImageData?) -> Unit)

    abstract fun hideSplash()

    /** The view of the sky mask for the given skies, theme and sunrise phase. */
    abstract fun createSkyMaskView(skyIds: String?, theme: String?, sunrisePhase: Int): SkyMaskView

    /**
     * [callback] gets the picked photo, null when none was picked.
     */
    abstract fun pickImageFrom(source: Source, format: ImageData.Format, callback: (ImageData?) -> Unit)

    override fun openLandscapeOrganizer(landscapeId: String?, props: Map<String, Any?>?, callback: (LandscapeOrganizerResult) -> Unit) {
        organizeLandscape(landscapeId, props, callback)
    }

    override fun openGeoLandscapeBindingDialog(viewModel: GeoLandscapeBindingDialogViewModel, callback: (String?) -> Unit) {
        showLandscapeBinding(viewModel, callback)
    }

    override fun openLandscape(landscapeId: String, props: Map<String, Any?>, callback: (() -> Unit)?) {
        selectLandscape(landscapeId) { callback?.invoke() }
    }

    override fun openSettings() {
        showSettings()
    }

    override fun openAlertReport(locationId: String, report: WeatherAlertReport) {
        showWeatherAlert(locationId, report)
    }

    override fun showSaleDialog() {
        onSaleRequested()
    }

    override fun refresh() {
        showPopupMenu()
    }
}
