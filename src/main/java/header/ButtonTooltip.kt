/*
 * Shows a localized tooltip beside a landscape button and swaps the button's tap action for its
 * own until the tooltip goes away. show() makes this the button's guide controller and dismisses
 * any earlier one. It then adds the tooltip to the HUD and subscribes to the pointer-down, resize
 * and after-layout signals. hideTooltip() undoes each of these and dispatches a ButtonGuideEvent
 * whose action is 1 for a dismissal and 2 after the button was tapped. labelText is lateinit, so
 * setLabelText or title must be called before show().
 */
package header

import build.BuildFlags
import geom.Vector2
import i18n.Localizer
import rs.lib.mp.event.Event
import rs.lib.mp.event.MotionSignal
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.Rect2
import rs.lib.mp.pixi.RsEvent
import rs.lib.mp.ui.Tooltip
import app.tablet.LandscapeButton
import app.tablet.LandscapeHud

class ButtonTooltip(private val button: LandscapeButton, private val action: (() -> Unit)?) {

    private val container: LandscapeHud
        get() = button.view.screen
    private lateinit var labelText: String
    private lateinit var tooltip: Tooltip
    private var shown = false
    /**
     * Receives a ButtonGuideEvent from each hideTooltip call; events exposes the same signal typed
     * to that event.
     */
    var eventDispatcher = MotionSignal<Any?>()
    // 1: a tap elsewhere dismisses the tooltip, 2: a tap elsewhere only hides it
    var closeMode = 1

    /**
     * action carries the code passed to hideTooltip: 1 from dismiss, 2 from the wrapped tap.
     */
    class ButtonGuideEvent(val controller: ButtonTooltip, val action: Int): Event("buttonGuide")

    /**
     * Dismisses the guide when the tooltip reports state 2, so a tooltip that closes on its own
     * also restores the button.
     */
    private val tooltipStateListener = ObjectEventListener<Any?> {
        if (tooltip.state == 2) {
            dismiss()
        }
    }

    /**
     * Reacts to a pointer-down anywhere but on the button itself. It unsubscribes at once, so it
     * handles only the first such tap per show, then applies closeMode.
     */
    private val pointerListener: ObjectEventListener<Any?> = ObjectEventListener { value ->
        value as RsEvent
        if (value.target == this.button) return@ObjectEventListener
        val stage = container.requireStage()
        if (shown) {
            stage.renderQueue.onPointerDown.remove(pointerListener)
            shown = false
        }
        when (closeMode) {
            1 -> dismiss()
            // Only hides the tooltip: it stays attached, the wrapped tap action stays installed,
            // and the next resize may make it visible again.
            2 -> tooltip.isVisible = false
            else -> throw RuntimeException("Unexpected action")
        }
    }


    /**
     * On resize the tooltip is visible only in portrait or when simple mode is off, the same test
     * show() uses. Layout is skipped while it is hidden.
     */
    private val layoutListener = ObjectEventListener<Any?> {
        val visible = tooltip.requireStage().isPortrait || !BuildFlags.isSimpleMode()
        tooltip.isVisible = visible
        if (visible) {
            tooltip.layoutAt(computeBounds())
        }
    }

    private val positionListener = ObjectEventListener<Any?> {
        tooltip.layoutAt(computeBounds())
    }

    /**
     * Installed as the button's landscapeAction while the tooltip is up; after the custom or
     * default tap runs, it tears the guide down with action 2.
     */
    private val landscapeAction = {
        if (action != null) {
            action.invoke()
        } else {
            // call the original
            button.tapAction()
        }
        hideTooltip(2)
    }

    /**
     * Uses the button's top-left in global coordinates and its size. A rectangle lying wholly
     * above or left of the origin is moved so its far edge sits at 0. Example: y = -80 and height
     * 40 give -40 < 0, so y becomes -40.
     */
    private fun computeBounds(): Rect2 {
        val point = Vector2()
        button.localToGlobal(point, point)
        val bounds = Rect2(point.values[0], point.values[1], button.width, button.height)
        // adjust tooltip placement
        if (bounds.y + bounds.height < 0) {
            bounds.y = 0 - bounds.height
        }
        if (bounds.x + bounds.width < 0) {
            bounds.x = 0 - bounds.width
        }
        return bounds
    }


    private fun hideTooltip(eventAction: Int) {
        // Restores the button's own tap action and normal alpha, undoing show().
        button.landscapeAction = button.tapAction
        button.applyAlphaOff()
        tooltip.dispose()
        // The pointer listener may already have removed itself, so shown guards a second removal.
        if (shown) {
            container.requireStage().renderQueue.onPointerDown.remove(pointerListener)
            shown = false
        }
        container.onAfterLayout.remove(positionListener)
        container.requireStage().resizeEvent.remove(layoutListener)
        button.guideController = null
        eventDispatcher.dispatch(ButtonGuideEvent(this, eventAction))
    }

    fun dismiss() {
        hideTooltip(1)
    }

    fun setLabelText(text: String) {
        labelText = text
    }

    fun show() {
        // Allows one guide per button: the earlier one is dismissed first, which restores the
        // button before this one takes it over.
        button.guideController?.dismiss()
        button.guideController = this
        button.landscapeAction = landscapeAction
        button.applyAlphaOn()
        container.onAfterLayout.add(positionListener)

        val container = container
        val stage = container.requireStage()
        val scale = stage.hitTester.scale

        val tooltip = Tooltip()
        tooltip.onStateChange.add(tooltipStateListener)
        // The width limit follows the hit tester's scale, e.g. 300 at scale 1 and 600 at scale 2.
        tooltip.maxWidth = 300f * scale
        tooltip.setText(Localizer.localize(labelText))
        this.tooltip = tooltip
        container.addChild(tooltip)
        tooltip.layoutAt(computeBounds())
        // In landscape with simple mode on, the tooltip is added and placed but closed, so a later
        // resize can still show it.
        if (!(stage.isPortrait || !BuildFlags.isSimpleMode())) {
            tooltip.close()
        } else {
            tooltip.open()
        }
        shown = true
        stage.renderQueue.onPointerDown.add(pointerListener)
        stage.resizeEvent.add(layoutListener)
    }

    companion object

    /**
     * The button goes away: the tooltip is dismissed with it
     */
    fun dispose() {
        dismiss()
    }

    /**
     * The tooltip's text, a key to translate
     */
    var title: String
        get() = labelText
        set(value) {
            labelText = value
        }

    /**
     * What a tap elsewhere does: 1 dismisses the tooltip, 2 only hides it
     */
    var step: Int
        get() = closeMode
        set(value) {
            closeMode = value
        }

    /**
     * The tooltip appears on [show], which its guide calls once the screen is ready.
     */
    fun start() {
    }

    /**
     * [eventDispatcher] for listeners of [ButtonGuideEvent], the only event it carries.
     */
    @Suppress("UNCHECKED_CAST")
    val events: MotionSignal<ButtonGuideEvent>
        get() = eventDispatcher as MotionSignal<ButtonGuideEvent>
}
