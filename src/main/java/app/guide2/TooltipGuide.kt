/*
 * Abstract base guide for tooltips; subclasses supply the anchor button. On launch it logs an
 * optional analytics event, then on the GL thread highlights the button and adds a Tooltip with a
 * 10000 ms timeout. It also subscribes to the button's clicks, the screen's layout passes and
 * stage pointer-downs. When the tooltip reports its event, the guide finishes on the UI thread and
 * marks hintKey seen unless the dismissal was by timeout. Disposal posts a detach to the GL thread
 * that undoes each subscription and disposes the tooltip.
 */
package app.guide2

import core.Platform
import app.services.AnalyticsFacade
import rs.lib.mp.pixi.RsEvent
import rs.lib.mp.event.ObjectEventListener
import geom.Vector2
import rs.lib.mp.gl.ui.AlphaSkin
import app.ui.button.PressButton
import rs.lib.mp.pixi.Rect2
import rs.lib.mp.ui.Tooltip
import yo.lib.mp.model.options.GeneralOptions

/**
 * Base guide that highlights the anchor button and points a Tooltip at it. Attach and detach
 * both run on the GL thread.
 */
abstract class TooltipGuide (host: GuideHost): TimedGuide(host) {
    private var shown = false
    private var title: String? = null
    var hintKey: String? = null
    private var analyticsEvent: String? = null
    protected lateinit var tooltip: Tooltip

    private val touchListener = TouchListener()
    private val stageListener = StageListener()
    private val showListener = ShowListener()
    private val screenListener = ScreenListener()

    override fun doLaunch() {
        analyticsEvent?.let { AnalyticsFacade.logEvent(it, null) }
        window.glThreadController.post { onTooltipReady() }
    }


    protected abstract val button: PressButton

    fun setTitle(title: String?) {
        this.title = title
    }

    fun setAnalyticsEvent(analyticsEvent: String?) {
        this.analyticsEvent = analyticsEvent
    }

    protected fun setShown(shown: Boolean) {
        this.shown = shown
    }

    /**
     * True only once launched and more than 5000 ms have passed since launch, for example 6000 ms
     * but not 5000.
     */
    fun wasShownLongEnough(): Boolean {
        return isLaunched && Platform.getTime() - getLaunchTime() > 5000L
    }

    /**
     * Turns the button's local origin into global coordinates and uses the button's own size.
     */
    private fun computeAnchor(view: PressButton): Rect2 {
        val point = Vector2(0f, 0f)
        view.localToGlobal(point, point)
        val rect = Rect2(point.data[0], point.data[1], view.width, view.height)

        // adjust tooltip anchor: if off top screen then move it up, that is, out of the screen
        if (rect.y + rect.height < 0f) {
            rect.y = 0 - rect.height
        }
        // A button that is off the left screen edge is moved fully off screen. For
        // example, width 40 at x -50 becomes x -40.
        if (rect.x + rect.width < 0f) {
            rect.x = 0 - rect.width
        }
        return rect
    }

    private fun onTooltipReady() {
        if (disposed) return
        attachTooltip()
    }

    private fun attachTooltip() {
        val screen = screen
        val scale = screen.requireStage().uiManager.dpiScale
        val button = this.button
        (button.getUpSkin() as AlphaSkin).highlight()
        tooltip = Tooltip()
        tooltip.events.subscribe(showListener)
        tooltip.setText(title ?: "")
        tooltip.setTimeout(10000L)
        tooltip.open()
        // The width limit scales with screen density, for example 500 at a dpiScale of 2.
        tooltip.maxWidth = scale * 250f
        tooltip.setTarget(button)
        tooltip.validate()
        screen.addChild(tooltip)
        // The anchor rectangle is computed after the tooltip is validated and added to the screen.
        val rect = computeAnchor(button)
        tooltip.setTargetBounds(rect)
        button.clicked.add(touchListener)
        // Each layout pass re-anchors the tooltip, so it follows the button when it moves.
        screen.onAfterLayout.add(stageListener)
        screen.requireStage().interaction.onPointerDown.add(screenListener)
    }

    private fun detachTooltip() {
        // Returns early when disposal happens before attachTooltip ever ran.
        if (!::tooltip.isInitialized) return
        val screen = screen
        val button = this.button
        button.clicked.remove(touchListener)
        (button.getUpSkin() as AlphaSkin).unhighlight()
        screen.onAfterLayout.remove(stageListener)
        // The stage may already be gone. In that case the pointer listener removal is skipped.
        screen.stage?.interaction?.onPointerDown?.remove(screenListener)
        tooltip.events.remove(showListener)
        tooltip.dispose()
    }


    private inner class ScreenListener: ObjectEventListener<RsEvent> {
        override fun onEvent(event: RsEvent) {
            // Any pointer-down on the stage marks the guide as shown.
            setShown(true)
        }
    }

    private inner class TouchListener: ObjectEventListener<Any?> {
        override fun onEvent(event: Any?) {
            // Tapping the highlighted button hides the tooltip.
            tooltip.hide()
        }
    }

    private inner class StageListener: ObjectEventListener<Any?> {
        override fun onEvent(event: Any?) {
            val view = button
            val rect = computeAnchor(view)
            // Bounds are updated only while the tooltip is still on a stage.
            if (tooltip.stage != null) {
                tooltip.setTargetBounds(rect)
            }
        }
    }

    private inner class ShowListener: ObjectEventListener<Any?> {
        override fun onEvent(event: Any?) {
            // Any dismiss reason other than DISMISS_TIMEOUT counts as closed by the user. It is
            // read here on the GL thread before the UI-thread hop.
            val closedByUser = tooltip.dismissReason != Tooltip.DISMISS_TIMEOUT
            Platform.runOnUiThread {
                if (closedByUser) {
                    hintKey?.let { GeneralOptions.markFeatureSeen(it) }
                }
                if (active) finish()
            }
        }
    }

    protected override fun doDispose() {
        super.doDispose()
        // Detaching is posted after the base disposal, so the listeners and tooltip are torn down
        // on the GL thread.
        window.glThreadController.post { detachTooltip() }
    }
}
