/*
 * Builds a TimeIndicator on the first ensureView call and keeps its time label's faded and active
 * state in step with the moment model, the hud's activity request and the long-term forecast
 * range. createView attaches a TapListener and three listeners: changes to the moment model or the
 * activity request rerun updateButtons, touches invalidate the screen, and taps reveal the hud
 * when UiOptions marks it hidden. dispose removes everything createView added, but returns early
 * if no view was ever built. refresh reruns updateButtons on demand.
 */
package app.tablet

import time.TimeUtils
import ui.widgets.TapListener
import rs.lib.mp.event.Event
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.event.ValueEvent
import rs.lib.mp.pixi.RsEvent
import app.ui.skin.TimeIndicator
import yo.lib.mp.model.options.UiOptions

class MomentBarController(private val screen: LandscapeHud) {
    /**
     * Reading this before ensureView throws, because it is lateinit; dispose tests isInitialized
     * for that reason.
     */
    lateinit var view: TimeIndicator
        private set
    private var controller: TapListener? = null
    private val momentListener: ObjectEventListener<Event> = object : ObjectEventListener<Event> {
        override fun onEvent(value: Event) {
            this@MomentBarController.updateButtons()
        }
    }
    /**
     * Registered on the hud's activity request onChange in createView, not on a weather source.
     */
    private val weatherListener: ObjectEventListener<Any?> = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            this@MomentBarController.updateButtons()
        }
    }
    private val touchListener: ObjectEventListener<ValueEvent> = object : ObjectEventListener<ValueEvent> {
        override fun onEvent(value: ValueEvent) {
            this@MomentBarController.screen.invalidate()
        }
    }

    private val controllerListener: TapListener.Handler2 = object : TapListener.Handler2 {
        override fun handle(event: RsEvent) {
            this@MomentBarController.updateHudVisibility()
        }
    }

    /**
     * A tap only has an effect while UiOptions.hud.isVisible is false; then it calls reveal, and
     * otherwise it does nothing.
     */
    private fun updateHudVisibility() {
        if (!UiOptions.hud.isVisible) {
            this.screen.hud.reveal()
        }
    }

    private fun createView(): TimeIndicator {
        val landscapeModel = this.screen.view.locationHolder
        this.view = TimeIndicator(landscapeModel.momentModel.moment)
        this.view.setHudReadConflict(this.screen.hudReadConflict)
        this.view.isInteractive = true
        val controller = TapListener()
        controller.attach(this.view, controllerListener)
        this.controller = controller
        // The same listener instances must be passed to remove in dispose, so they are held in
        // fields rather than created here.
        this.screen.view.locationHolder.momentModel.onChange.add(momentListener)
        this.view.onTouch.add(touchListener)
        this.screen.hud.getActivityRequest().onChange.add(weatherListener)
        return this.view
    }

    fun dispose() {
        // Skips all removals when ensureView never ran, since there would be nothing to detach and
        // touching view would throw.
        if (!this::view.isInitialized) {
            return
        }
        if (this.controller != null) {
            this.controller!!.detach()
            this.controller = null
        }
        this.screen.view.locationHolder.momentModel.onChange.remove(momentListener)
        this.view.onTouch.remove(touchListener)
        this.screen.hud.getActivityRequest().onChange.remove(weatherListener)
    }

    fun refresh() {
        this.updateButtons()
    }

    fun ensureView(): TimeIndicator {
        if (!this::view.isInitialized) {
            this.view = this.createView()
        }
        return this.view
    }

    /**
     * Reads view.getTimeLabel, so refresh must not be called before ensureView.
     */
    private fun updateButtons() {
        val model = this.screen.view.locationHolder.momentModel
        val requester = this.screen.hud.getActivityRequest()
        // True when the moment lies at or beyond the end of the long-term forecast range
        val isFuture =
                this.screen.view.locationHolder.location.weather.forecast.longTermGmtRange?.let {
                    // The forecast end is a GMT time, so it is converted into the moment's own
                    // time zone before being compared with the moment's local time.
                    val forecastEnd = TimeUtils.toLocal(it.end, model.moment.timeZone)
                    TimeUtils.compare(model.moment.localTime, forecastEnd, true) >= 0
                } ?: false
        val moment = this.view.getTimeLabel()
        // Faded if any one of three holds: getTime() is 2; the moment is not live and the request
        // mode is 1 (&& binds tighter than ||); or isFuture.
        moment.setFaded(
                this.screen.getTime() == 2 ||
                        !model.moment.isLive() && requester.getMode() == 1 ||
                        isFuture
        )
        // Set separately from fading, so the label can be active and faded at once.
        moment.isActive = this.screen.getTime() == 0
    }
}
