package rs.lib.mp.ui

import app.ui.button.BaseController
import graphics.sprite.TextField
import graphics.sprite.FontStyle
import graphics.sprite.TextLabelFactory
import rs.lib.mp.event.MotionSignal
import geom.Vector2
import rs.lib.mp.pixi.Rect2
import rs.lib.mp.pixi.RsEvent
import kotlin.math.PI

/**
 * A text bubble that points at a target rectangle from the side its direction gives. It opens
 * with open() and closes with close(), on a tap, or when its duration has run out; each open and
 * close goes out on onStateChange, and the close also on onDismiss, with dismissReason set.
 * Closing only hides it: the owner disposes it.
 */
class Tooltip : BaseController() {
    override val styleName: String = "RsTooltip"
    val onStateChange = MotionSignal<Any?>()
    val onDismiss = MotionSignal<Any?>()
    var state = STATE_NEW
        private set
    var dismissReason = 0
        private set
    private var body: TooltipBody? = null
    private var label: TextField? = null
    private var text = ""
    private var highlightColor = -1
    private var direction = DIRECTION_TOP
    private var alignment = ALIGN_CENTER
    private var duration = 0L
    private val target = Rect2()
    private val timeoutAction: () -> Unit = { dismiss(DISMISS_TIMEOUT) }

    init {
        isInteractive = true
        setAutoHandle(true)
    }

    fun setBody(value: TooltipBody) {
        body?.let { removeChild(it) }
        body = value
        addChildAt(value, 0)
        applyHighlightColor()
        invalidate()
    }

    fun setTextStyle(value: FontStyle) {
        val lbl = label
        if (lbl == null) {
            val created = TextLabelFactory.createDefaultTextField(value)
            created.text = text
            addChild(created)
            label = created
        } else {
            lbl.style = value
        }
        invalidate()
    }

    /**
     * Colour of the bubble and its pointer.
     */
    fun setHighlightColor(value: Int) {
        highlightColor = value
        applyHighlightColor()
    }

    fun setText(value: String) {
        text = value
        label?.text = value
        invalidate()
    }

    /**
     * The side of the target the bubble sits on: [DIRECTION_TOP], [DIRECTION_RIGHT],
     * [DIRECTION_BOTTOM] or [DIRECTION_LEFT].
     */
    fun setDirection(value: Int) {
        direction = value
        invalidate()
    }

    /**
     * [ALIGN_CENTER] centres the bubble on the target's side; [ALIGN_START] lines it up with the
     * target's left or top edge.
     */
    fun setAlignment(value: Int) {
        alignment = value
        invalidate()
    }

    /**
     * Time, ms, the tooltip stays open; 0 keeps it open until it is closed.
     */
    fun setDuration(value: Long) {
        duration = value
    }

    /**
     * Points the tooltip at the rectangle, given in its parent's space.
     */
    fun layoutAt(rect: Rect2) {
        target.copyFrom(rect)
        invalidate()
    }

    fun open() {
        if (state == STATE_OPEN) return
        state = STATE_OPEN
        isVisible = true
        if (duration > 0) {
            threadController.postDelayed(timeoutAction, duration)
        }
        onStateChange.dispatch(this)
    }

    fun close() {
        dismiss(DISMISS_CLOSE)
    }

    private fun dismiss(reason: Int) {
        if (state == STATE_CLOSED) return
        threadController.cancel(timeoutAction)
        state = STATE_CLOSED
        dismissReason = reason
        isVisible = false
        onStateChange.dispatch(this)
        onDismiss.dispatch(this)
    }

    private fun applyHighlightColor() {
        val b = body ?: return
        if (highlightColor == -1) return
        b.box.color = highlightColor
        b.pointer.color = highlightColor
    }

    override fun doMotion(e: RsEvent) {
        super.doMotion(e)
        if (state != STATE_OPEN) return
        if (e.isUp) {
            dismiss(DISMISS_TAP)
        }
    }

    override fun onLayout() {
        val scale = stage?.uiManager?.scale ?: 1f
        val padding = PADDING * scale
        val lbl = label
        if (lbl != null) {
            lbl.maxWidth = maxWidth - 2 * padding
            lbl.x = padding
            lbl.y = padding
        }
        val w = (lbl?.width ?: 0f) + 2 * padding
        val h = (lbl?.height ?: 0f) + 2 * padding
        body?.setSize(w, h)
        applySize(w, h, false)
        place(w, h)
    }

    /**
     * Puts the bubble beside the target, with the pointer on the facing edge at the target's
     * centre; the pointer's art points down.
     */
    private fun place(w: Float, h: Float) {
        val pointer = body?.pointer
        val gap = if (pointer != null) pointer.pivotX else 0f
        val cx = target.x + target.width / 2
        val cy = target.y + target.height / 2
        when (direction) {
            DIRECTION_LEFT, DIRECTION_RIGHT -> {
                x = if (direction == DIRECTION_LEFT) target.x - w - gap else target.x + target.width + gap
                y = if (alignment == ALIGN_CENTER) cy - h / 2 else target.y
            }
            else -> {
                x = if (alignment == ALIGN_CENTER) cx - w / 2 else target.x
                y = if (direction == DIRECTION_TOP) target.y - h - gap else target.y + target.height + gap
            }
        }
        if (pointer == null) return
        when (direction) {
            DIRECTION_TOP -> {
                pointer.x = cx - x
                pointer.y = h
                pointer.rotation = 0f
            }
            DIRECTION_BOTTOM -> {
                pointer.x = cx - x
                pointer.y = 0f
                pointer.rotation = PI.toFloat()
            }
            DIRECTION_LEFT -> {
                pointer.x = w
                pointer.y = cy - y
                pointer.rotation = (-PI / 2).toFloat()
            }
            else -> {
                pointer.x = 0f
                pointer.y = cy - y
                pointer.rotation = (PI / 2).toFloat()
            }
        }
    }

    override fun doDispose() {
        threadController.cancel(timeoutAction)
        super.doDispose()
    }

    companion object {
        const val STATE_NEW = 0
        const val STATE_OPEN = 1
        const val STATE_CLOSED = 2

        const val DISMISS_CLOSE = 1
        const val DISMISS_TAP = 2
        const val DISMISS_TIMEOUT = 3

        const val DIRECTION_TOP = 0
        const val DIRECTION_RIGHT = 1
        const val DIRECTION_BOTTOM = 2
        const val DIRECTION_LEFT = 3

        const val ALIGN_CENTER = 0
        const val ALIGN_START = 1

        private const val PADDING = 8f
    }

    /**
     * Dispatched when the tooltip closes
     */
    val events: MotionSignal<Any?>
        get() = onDismiss

    /**
     * How long the tooltip stays open, ms
     */
    fun setTimeout(value: Long) {
        setDuration(value)
    }

    /**
     * The bounds of what the tooltip points at, in its parent's space
     */
    fun setTargetBounds(rect: Rect2) {
        layoutAt(rect)
    }

    fun hide() {
        close()
    }

    /**
     * Points the tooltip at [value], by its bounds on the stage
     */
    fun setTarget(value: BaseController) {
        val p = value.localToGlobal(Vector2(0f, 0f))
        val o = parent?.localToGlobal(Vector2(0f, 0f))
        layoutAt(Rect2(p.values[0] - (o?.values?.get(0) ?: 0f), p.values[1] - (o?.values?.get(1) ?: 0f), value.width, value.height))
    }
}
