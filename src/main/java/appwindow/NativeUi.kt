package appwindow

import yo.lib.mp.model.weather.alert.WeatherAlertReport
import app.dialogs.InfoDialog
import app.dialogs.LandscapeDialog
import app.dialogs.PromoDialog
import ui.NativeDialog
import yo.lib.mp.model.ui.GeoLandscapeBindingDialogViewModel
import yo.lib.mp.model.ui.LandscapeOrganizerResult

/**
 * The platform side of the landscape window: its dialogs, the screens it opens over the landscape
 * and the results they hand back to the window.
 */
abstract class NativeUi {
    /**
     * Where a photo for a landscape comes from, and the edit pages the organizer sends the user to.
     */
    enum class Action {
        Camera,
        Gallery,
        OpenPanPage,
        OpenSkyPage
    }

    abstract val isSoundEnabled: Boolean

    abstract fun createDialog(): NativeDialog

    abstract fun createLandscapeDialog(title: String, message: String?, type: Int): LandscapeDialog

    abstract fun createInfoDialog(): InfoDialog

    abstract fun createPromoDialog(): PromoDialog

    abstract fun showSaleDialog()

    abstract fun showRateDialog()

    abstract fun showReportWeather()

    /**
     * False when the platform has no mail client.
     */
    abstract fun sendEmail(email: String, subject: String, text: String): Boolean

    abstract fun openLandscapeOrganizer(
        landscapeId: String?,
        props: Map<String, Any?>?,
        callback: (LandscapeOrganizerResult) -> Unit
    )

    /**
     * [callback] gets the binding the user chose, null for none.
     */
    abstract fun openGeoLandscapeBindingDialog(
        viewModel: GeoLandscapeBindingDialogViewModel,
        callback: (String?) -> Unit
    )

    abstract fun openLandscape(landscapeId: String, props: Map<String, Any?>, callback: (() -> Unit)?)

    abstract fun openSettings()

    abstract fun showMenu()

    abstract fun toggleRadar()

    /**
     * Reloads the landscape after its files changed; [callback] runs before the reload.
     */
    abstract fun reload(landscapeId: String, callback: () -> Unit)

    abstract fun refresh()

    /**
     * Runs what the platform queued for the window.
     */
    abstract fun flush()

    /**
     * Opens the settings of the current weather.
     */
    abstract fun openCurrentSettings()

    /**
     * Opens the location's weather alerts.
     */
    abstract fun openAlertReport(locationId: String, report: WeatherAlertReport)

    /**
     * Opens the landscape picker.
     */
    abstract fun openLandscapes()

    /**
     * Hides the system bars while a game takes the screen.
     */
    abstract fun enterGameMode()

    abstract fun exitGameMode()

    /**
     * Offers [text] to the apps that take shared text, under the chooser's [title].
     */
    abstract fun share(title: String, text: String)
}
