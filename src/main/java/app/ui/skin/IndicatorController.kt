package app.ui.skin

import app.ui.button.BaseController
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.RsEvent
import ui.widgets.TapListener

/**
 * The inspector's indicator, the temperature that reveals the weather information when tapped.
 * It is active while it offers that.
 */
class IndicatorController : BaseController() {
    val tapSignal = Signal()

    /**
     * Dispatched when the indicator becomes active or inactive.
     */
    val visibilitySignal = Signal()

    override var isActive: Boolean
        get() = super.isActive
        set(value) {
            if (super.isActive == value) return
            super.isActive = value
            visibilitySignal.dispatch(null)
        }

    private val tapListener = TapListener()

    init {
        isInteractive = true
        tapListener.attach(this, TapListener.Handler2 { _: RsEvent -> tapSignal.dispatch(null) })
    }

    /**
     * Brings the indicator's size up to date, so it can be measured.
     */
    public override fun update() {
        validate()
    }

    override fun doDispose() {
        tapListener.detach()
        super.doDispose()
    }
}
