package app.tablet

import core.Platform
import rs.lib.mp.event.MotionSignal
import ui.widgets.FlowGroup
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.UiOptions

/**
 * The box holding a screen's controls above the landscape; it can be folded away (not expanded).
 */
class Hud(private val screen: LandscapeHud) : FlowGroup() {
    private var expanded = true
    private val activityRequest = ActivityRequest()
    private val visibilityController = VisibilityController()
    var hudHeight = 0f
        private set
    var minHeight = 0f
        private set
    var topOffset = 0f
        private set
    var isTutorialMode = false
        private set

    val isPortrait: Boolean
        get() = requireStage().isPortrait

    fun isExpanded(): Boolean = expanded

    fun setExpanded(value: Boolean) {
        if (expanded == value) return
        expanded = value
        invalidate()
    }

    /**
     * Unfolds a folded hud; the option keeps it shown.
     */
    fun reveal() {
        setExpanded(true)
        Platform.getMainThreadController().post {
            UiOptions.hud.isVisible = true
            YoModel.options.apply()
        }
    }

    fun setControlsEnabled(value: Boolean) {
        isInteractive = value
    }

    fun setGlassVisible(value: Boolean) {
        screen.setGlassVisible(value)
    }

    fun setHudHeight(h: Float) {
        hudHeight = h
        invalidate()
    }

    fun setMinHeight(h: Float) {
        minHeight = h
        invalidate()
    }

    fun setTopOffset(y: Float) {
        topOffset = y
        invalidate()
    }

    fun setContentSize(w: Float, h: Float) {
        setSize(w, h)
    }

    fun setTutorialMode(value: Boolean) {
        isTutorialMode = value
    }

    fun getActivityRequest(): ActivityRequest = activityRequest

    fun getVisibilityController(): VisibilityController = visibilityController

    /**
     * The screen controllers place the hud's children; the hud keeps them where they are put.
     */
    override fun layout() {}

    /**
     * The mode the hud's activity asks for; listeners hear each change.
     */
    class ActivityRequest {
        val onChange = MotionSignal<Any?>()
        private var mode = 0

        fun getMode(): Int = mode

        fun setMode(value: Int) {
            if (mode == value) return
            mode = value
            onChange.dispatch(null)
        }
    }

    /**
     * State 0 shows the hud, state 1 folds it.
     */
    inner class VisibilityController {
        fun setState(state: Int) {
            setExpanded(state == 0)
        }
    }

    /** The screen this HUD belongs to. */
    val landscapeHud: LandscapeHud
        get() = screen
}
