/*
 * Press button on the landscape view that shows the location's main weather alert as an icon skin
 * with two circular glows, styled by the highest unread severity. Adding it to the stage posts
 * subscribeAlerts to the model thread, which listens to options, the alert info set and the main
 * alert report, and it also subscribes directly to current weather; removal from the stage mirrors
 * both steps. Alert changes run updateSeverity, which posts applySeverity to the button's
 * threadController, and that calls updateVisuals only when the severity string changes. A click
 * logs an analytics event and then runs clickHandler, which by default opens the alert report from
 * the model thread.
 */
package app.tablet

import app.ui.scheme.LandscapeGlView
import app.services.AnalyticsFacade
import app.services.CrashlyticsFacade
import landscape2.LandscapeStage
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.event.ValueEvent
import rs.lib.mp.event.Event
import rs.lib.mp.pixi.Sprite2
import rs.lib.mp.pixi.CircleShape
import rs.lib.mp.gl.ui.AlphaSkin
import app.ui.button.PressButton
import core.Log
import core.Platform
import i18n.Localizer
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.weather.CurrentWeather
import yo.lib.mp.model.location.weather.LocationWeather
import yo.lib.mp.model.weather.Cwf
import yo.lib.mp.model.weather.WeatherManager
import yo.lib.mp.model.weather.alert.WeatherAlertReport

class WarningButton(private val view: LandscapeGlView) : PressButton() {
    /**
     * Public and replaceable; the default posts reportAlertAction for the current location.
     */
    @JvmField
    var clickHandler: () -> Unit =
            { this@WarningButton.onClickAction() }

    /**
     * Read only inside updateVisuals; its setter does not redraw, so a change shows on the next
     * updateVisuals.
     */
    private var hideWhenUnknown = false
    private var transparentBackground = false
    private var alertEnabled = true

    private val outerGlow =
            CircleShape().apply {
                setColor(16777215)
                setAlpha(0.5f)
            }

    private val innerGlow =
            CircleShape().apply {
                setColor(16777215)
                setAlpha(0.8f)
            }

    /**
     * "unknown" whenever there is no main report or it yields no unread severity; compared as a
     * plain string everywhere.
     */
    private var currentSeverity = "unknown"

    private val currentWeatherListener: (Event?) -> Unit =
            { value ->
                this@WarningButton.onCurrentWeatherChanged(value)
            }

    /**
     * The event may arrive on another thread, so the work is posted to the button's
     * threadController.
     */
    private val optionsListener: ObjectEventListener<Any?> =
            object : ObjectEventListener<Any?> {
                override fun onEvent(arg: Any?) {
                    val controller = this@WarningButton.threadController
                    controller.post { this@WarningButton.onOptionsChangedTask() }
                }
            }

    private val alertReportListener: (WeatherAlertReport?) -> Unit =
            { report ->
                this@WarningButton.onAlertReportChanged(report)
            }

    private val alertInfoListener: (Any?) -> Unit =
            { this@WarningButton.onAlertInfoChanged() }

    init {
        val density = view.stage.getUiManager().scale

        setName("warningButton")
        isInteractive = true
        setFocusable(true)
        setFixedSkin(true)
        setNewSkin(LandscapeStage.getInstance().iconAtlas.createSprite("info_outline"))
        setLimits(view.getHudScreen().hudReadConflict)

        // With a density of 2, the inner glow gets radius 10 and the outer glow radius 8; the
        // inner one is added first, so it comes before the outer one in child order.
        innerGlow.radius = 5 * density
        addChild(innerGlow)

        outerGlow.radius = 4 * density
        addChild(outerGlow)
    }

    private var skinName = "round-button"

    private fun onOptionsChangedTask() {
        if (this.isDisposed) return
    }

    /**
     * Redraws at once with the stored severity, while a fresh severity is computed on the model
     * thread and applied later.
     */
    private fun onCurrentWeatherChanged(event: Event?) {
        Log.i("WarningButton.onCurrentWeatherChange()")
        Platform.getModelThreadController().post { this@WarningButton.refreshSeverity() }
        this.updateVisuals()
    }

    private fun refreshSeverity() {
        this.updateSeverity()
    }

    private fun onClickAction() {
        // The location id is read before posting, so the task uses the location current at click
        // time.
        val locationId = this.view.locationHolder.location.requireInfo().id
        Platform.getModelThreadController().post {
            this@WarningButton.reportAlertAction(locationId)
        }
    }

    /**
     * Throws if the location has no main alert report by the time this task runs on the model
     * thread.
     */
    private fun reportAlertAction(locationId: String) {
        val alertReport =
                this.getAlertReport()
                        ?: throw IllegalStateException(
                                "Required value was null.".toString()
                        )
        Log.i("action")
        AnalyticsFacade.logEvent("alert_button_action", null)
        this.view.getHost().openAlertReport(locationId, alertReport)
    }

    private fun subscribeAlerts(weather: LocationWeather) {
        // The post may run after disposal, so nothing is subscribed then; the final updateSeverity
        // picks up any alert state present before the subscription.
        if (this.isDisposed) return
        YoModel.options.onChange.add(optionsListener)
        Log.i("onAlertInfoChange added")
        WeatherManager.alertInfoSet.onChange.subscribe(alertInfoListener)
        weather.onMainAlertReportChange.subscribe(alertReportListener)
        this.updateSeverity()
    }

    /**
     * Has no disposed check, so the removal also happens for a button that was already disposed.
     */
    private fun unsubscribeAlerts(weather: LocationWeather) {
        YoModel.options.onChange.remove(optionsListener)
        WeatherManager.alertInfoSet.onChange.remove(alertInfoListener)
        weather.onMainAlertReportChange.unsubscribe(alertReportListener)
    }

    private fun getCurrentWeather(): CurrentWeather {
        return this.getLocation().weather.current
    }

    /**
     * The severity is read on the calling thread but stored only on the threadController, so
     * currentSeverity changes on one thread.
     */
    private fun updateSeverity() {
        var severity =
                this.getLocation().weather.mainAlertReport?.findMaxUnreadSeverity()
                        ?: "unknown"
        this.threadController.post {
            this@WarningButton.applySeverity(severity)
        }
    }

    private fun applySeverity(severity: String) {
        if (this.isDisposed) return
        // An unchanged severity skips the redraw.
        if (this.currentSeverity == severity) return
        this.currentSeverity = severity
        this.updateVisuals()
    }

    private fun onAlertInfoChanged() {
        this.updateSeverity()
    }

    private fun onAlertReportChanged(report: WeatherAlertReport?) {
        this.updateSeverity()
    }

    private fun updateVisuals() {
        val info = this.getLocation().requireInfo()
        val alertReport = this.getAlertReport()
        // Gidromet alerts are hidden outside Russia unless the language is Russian, and always for Ukrainian
        var isGidrometAnnotationForRussiaNeeded =
                alertReport?.provider?.id == "gidromet" &&
                        (!info.isRussia && Localizer.getLanguage() != "ru" || Localizer.getLanguage() == "uk")
        val alertReport1 = this.getAlertReport()
        // Visible only with a main report, outside the hidden gidromet case and while alerts are
        // enabled.
        this.setVisible(
                alertReport1 != null &&
                        !isGidrometAnnotationForRussiaNeeded &&
                        this.alertEnabled
        )
        // Also hides the button while the severity is still "unknown", if that option is on.
        if (this.hideWhenUnknown) {
            this.setVisible(this.isVisible() && this.currentSeverity != "unknown")
        }
        if (!this.isVisible()) return
        // A visible report with no alerts keeps the previous skin untouched.
        if (alertReport1 == null || alertReport1.alerts.isEmpty()) return
        val icon = alertReport1.findCompositeIcon()
        val texture =
                if (icon != null)
                        LandscapeStage.getInstance().iconAtlas.findTexture(icon.iconId)
                else null
        // Falls back to the info_outline texture when there is no composite icon or its texture is
        // missing, and records the icon id and alert count with the exception.
        val iconTexture =
                texture
                        ?: run {
                            val crashlytics = CrashlyticsFacade
                            crashlytics.setString("iconId", icon?.iconId)
                            crashlytics.setInt("alertReport.size", alertReport1.alerts.size)
                            crashlytics.recordException(IllegalStateException("icon missing"))
                            LandscapeStage.getInstance().iconAtlas.getTexture("info_outline")
                        }
        this.setNewSkin(Sprite2(iconTexture))

        // The as cast throws if the up skin is not an AlphaSkin.
        ;(this.getUpSkin() as AlphaSkin).let { skin ->
            if (icon != null) {
                // Glow color and alpha are reset on every pass, so a drop from a severe level
                // restores the plain glow.
                outerGlow.let { glow ->
                    glow.setVisible(
                            Cwf.compareSeverity(currentSeverity, "minor") > 0
                    )
                    glow.setAlpha(0.5f)
                    glow.setColor(16777215)
                }
                innerGlow.setVisible(false)
                skin.setColorKey("backgroundColor")
                // A transparent background drops the alpha key and fixes alpha at 0.
                if (transparentBackground) {
                    skin.setAlphaKey(null)
                    skin.setFixedAlpha(0.0f)
                } else {
                    skin.setAlphaKey("backgroundAlpha")
                }
                // Severe or higher: "extreme" hides the outer glow and switches to a fixed color
                // with the alpha taken from the key again, even with a transparent background;
                // other severe levels recolor the outer glow and show the inner one.
                if (currentSeverity != "unknown" &&
                                Cwf.isSeveritySeverOrHigher(currentSeverity)
                ) {
                    if (currentSeverity == "extreme") {
                        outerGlow.setVisible(false)
                        skin.setColorKey(null)
                        skin.setAlphaKey("backgroundAlpha")
                        skin.setFixedColor(11475200)
                        skin.setFixedAlpha(Float.NaN)
                    } else {
                        outerGlow.setColor(11475200)
                        innerGlow.setVisible(true)
                    }
                }
            }
        }
    }

    fun getLocation(): Location = this.view.locationHolder.location

    fun getAlertReport(): WeatherAlertReport? =
            this.getLocation().weather.mainAlertReport

    override fun onClick() {
        AnalyticsFacade.logEvent("landscape_button_action", null)
        this.clickHandler.invoke()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        Log.i("AlertButton.doStageAdded()")
        val weather = this.getLocation().weather
        // Alert subscriptions run on the model thread, while the current-weather subscription and
        // the first redraw happen immediately on the caller's thread.
        Platform.getModelThreadController().post { this@WarningButton.subscribeAlerts(weather) }
        this.getCurrentWeather().onChange.subscribe(currentWeatherListener)
        this.updateVisuals()
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        Log.i("AlertButton.doStageRemoved()")
        val weather = this.getLocation().weather
        Platform.getModelThreadController().post { this@WarningButton.unsubscribeAlerts(weather) }
        this.getCurrentWeather().onChange.unsubscribe(currentWeatherListener)
    }

    public override fun update() {
        super.update()
        // Centers the glows at the button's top-right corner: a width of 40 and a radius of 8 put
        // the outer glow at (32, 8), and the inner glow shares that center.
        var outerGlow = this.outerGlow
        if (outerGlow.isVisible()) {
            outerGlow.setX(this.width - outerGlow.radius)
            outerGlow.setY(outerGlow.radius)
            var innerGlow = this.innerGlow
            // The inner glow is positioned only while the outer glow is visible; otherwise it
            // keeps its last position.
            if (innerGlow.isVisible()) {
                innerGlow.setX(outerGlow.getX())
                innerGlow.setY(outerGlow.getY())
            }
        }
    }

    /**
     * Returns skinName, which defaults to "round-button" and is replaced through setTypeName.
     */
    override fun getTypeName(): String = this.skinName

    override fun setTypeName(typeName: String) {
        this.skinName = typeName
    }

    /**
     * Like hideWhenUnknown, this takes effect on the next updateVisuals.
     */
    fun setTransparentBackground(value: Boolean) {
        this.transparentBackground = value
    }

    fun setAlertEnabled(value: Boolean) {
        // Redraws only on an actual change.
        if (this.alertEnabled == value) return
        this.alertEnabled = value
        this.updateVisuals()
    }

    fun setHideWhenUnknown(value: Boolean) {
        this.hideWhenUnknown = value
    }

    /** Shows the first alert's title beside the icon, where the hud has room for it. */
    fun setLabelVisible(value: Boolean) {
        // Passing false, or having no report or no alerts, sets the text to null.
        setText(if (value) getAlertReport()?.sortedAlerts?.firstOrNull()?.title else null)
    }

    /**
     * Delegates entirely to setLabelVisible.
     */
    fun setPanelVisible(value: Boolean) {
        setLabelVisible(value)
    }
}
