/*
 * Declares the base for window actions. It holds the AppWindow passed in and gives one shared
 * landscape-button behavior. A platform subclass must supply the abstract hooks for dialogs, media
 * picking, navigation, permissions, cache and progress display. Asynchronous outcomes come back
 * through callbacks taking Any?. Nested types describe dialog results and the possible media
 * sources.
 */
package window

import dialog.DialogIcon
import views.DialogView
import views.PanelView
import views.SettingsView
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.ui.GeoLandscapeBindingDialogViewModel
import yo.lib.mp.model.weather.alert.WeatherAlertReport

abstract class WindowActions(win: AppWindow) {
    /**
     * Has no initializer here; the init block at the end of the class assigns it from the
     * constructor argument.
     */
    private val window: AppWindow
    fun getWindow(): AppWindow {
        return window
    }

    open fun onLandscapeButtonClick() {
        // The tap is recorded and the options applied before the organizer opens, so the organizer
        // sees the updated option state.
        GeneralOptions.landscapeButtonTapped()
        YoModel.options.apply()
        window.openLandscapeOrganizer()
    }

    abstract fun finishActivity()

    abstract fun postMessage(type: String, data: Map<*, *>, callback: (Any?) -> Unit)

    abstract fun bindLocation(model: GeoLandscapeBindingDialogViewModel, callback: (Any?) -> Unit)

    abstract fun pickMedia(source: MediaSource, cameraSource: DialogIcon.Kind, callback: (Any?) -> Unit)
    abstract fun reloadLandscape()
    abstract fun showWeatherAlert(title: String, report: WeatherAlertReport)
    abstract fun openCamera()
    abstract fun requestPermission()
    abstract fun openUrl(url: String)
    abstract fun closeWindow()
    abstract fun canGoBack(): Boolean
    abstract fun goBack()
    abstract fun isReady(): Boolean
    abstract fun refresh()
    abstract fun showSettings()
    abstract fun clearCache()
    abstract fun showAbout()
    abstract fun showHelp()
    abstract fun getDialog(): DialogView
    abstract fun getSettings(): SettingsView
    abstract fun dismiss()
    abstract fun createPanel(id: String, title: String, level: Int): PanelView?
    abstract fun setBackground(fileName: String, panZoomController: () -> Unit)
    abstract fun showDialog(title: String, positive: DialogIcon, negative: DialogIcon, handler: (Any?, Any?) -> Unit): Unit
    abstract fun showMessage(title: String, message: String)
    /**
     * Returns the answer directly, so an implementation must have the user's choice before it
     * returns.
     */
    abstract fun askConfirmation(title: String, message: String, buttonText:String): Boolean
    abstract fun showProgress()
    abstract fun hideProgress()


    enum class DialogResult {
        DONE, BACK,
    }

    /**
     * Sealed, so a when over MediaSource can cover the gallery, the camera and external URIs with
     * no else branch.
     */
    sealed class MediaSource {
        data object GallerySource: MediaSource() {
            override fun toString(): String {
                return "GALLERY"
            }
        }
        data object CameraSource: MediaSource() {
            override fun toString(): String {
                return "CAMERA"
            }

        }
        /**
         * The two objects print fixed tags, while this prints its uri; for example, uri "abc"
         * prints External(uri=abc).
         */
        data class ExternalSource(val uri: String): MediaSource() {
            override fun toString(): String {
                return "External(uri=$uri)"
            }
        }
    }

    /**
     * Runs after the property declarations above and sets window exactly once, from the
     * constructor argument.
     */
    init {
        window = win
    }
}
