/*
 * A round HUD button that opens the report-weather screen through the window model. Visibility is
 * decided in two steps: `refreshVisibility` runs on the model thread and computes `shouldShow`
 * from the display mode, a build flag and whether the "#home" location is selected. It then posts
 * to the thread controller, which copies that into `buttonVisible` and applies it. There,
 * `updateVisibility` also hides the button in landscape on portrait-only builds. Model listeners
 * are added when the button joins a stage and removed on the model thread when it leaves.
 */
package app.tablet

import app.services.AnalyticsFacade
import app.ui.scheme.LandscapeGlView
import build.BuildFlags
import landscape2.LandscapeStage
import core.Platform
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.event.Event
import rs.lib.mp.gl.ui.RsButton
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GeneralOptions

class ReportWeatherButton(private val hostView: LandscapeGlView) : RsButton() {
    /**
     * Written only inside the post to the thread controller; `shouldShow` is written on the model
     * thread.
     */
    private var buttonVisible = false
    private var shouldShow = false

    init {
        isInteractive = true
        setNewSkin(LandscapeStage.getInstance().uiAtlas.createSprite("report_weather"))
        setLimits(hostView.screen.hudReadConflict)
    }

    private val locationListener: ObjectEventListener<Any?> = object : ObjectEventListener<Any?> {
        fun onChange(value: Event) {
            refreshVisibility()
        }

        override fun onEvent(o: Any?) {
            onChange(o as Event)
        }
    }
    private val optionsListener = ObjectEventListener<Any?> { refreshVisibility() }

    private var buttonName = "round-button"

    /**
     * The analytics event, the feature mark and the screen opening all run on the model thread.
     */
    override fun onClick() {
        Platform.getModelThread().post {
            AnalyticsFacade.delegate.logEvent("ugc_weather_button_action", null)
            GeneralOptions.markFeatureSeen("reportWeatherButton")
            hostView.getWindowModel().showReportWeather()
        }
    }

    override fun doStageAdded() {
        super.doStageAdded()

        Platform.getModelThread().post {
            // The button may be disposed before this post runs, so nothing is registered then.
            if (isDisposed) return@post
            refreshVisibility()
            YoModel.locationManager.onChange.addListener(locationListener)
            YoModel.options.onChange.addListener(optionsListener)
        }
        // The resize handler is registered right away, not through the model thread.
        requireStage().onResize.add(::onOrientationChange)
    }

    override fun doStageRemoved() {
        super.doStageRemoved()

        requireStage().onResize.remove(::onOrientationChange)
        Platform.getModelThread().post {
            YoModel.locationManager.onChange.removeListener(locationListener)
            YoModel.options.onChange.removeListener(optionsListener)
        }
    }

    /**
     * Defaults to "round-button" and can be replaced through `setTypeName`.
     */
    override fun getTypeName(): String = buttonName

    override fun setTypeName(typeName: String) {
        buttonName = typeName
    }

    private fun refreshVisibility() {
        // Must run on the model thread, because it reads the location manager.
        Platform.getModelThread().assertThread()
        val home = YoModel.locationManager.getSelectedId() == "#home"
        // Display modes 3 and 2 always hide the button.
        shouldShow = hostView.getDisplayMode() != 3 &&
                hostView.getDisplayMode() != 2 &&
                BuildFlags.isReportWeatherAvailable() &&
                home

        threadController.post {
            if (isDisposed) return@post
            this.buttonVisible = shouldShow
            updateVisibility()
        }
    }

    private fun onOrientationChange(value: Any?) {
        updateVisibility()
    }

    private fun updateVisibility() {
        // Example: with `buttonVisible` true on a portrait-only build, a landscape stage hides the
        // button and a portrait one shows it.
        isVisible = buttonVisible && (!BuildFlags.isPortraitOnly() || (requireStage().isPortrait))
    }
}
