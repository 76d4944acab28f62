/*
 * Horizontal value slider built from two track rectangles, a circular thumb and an optional text
 * label, all created when it is added to a stage. Pointer-down sets the value at the touched
 * position, and moves shift it by the horizontal distance from that start. Each change goes
 * through setValue, which clamps to the range, lays out the parts, refreshes the label and
 * dispatches onValueChanged. onDragStarted and onDragEnded bracket each drag, and dragState is 2
 * while dragging and 1 otherwise. setMinValue and setMaxValue only store the bound, so the parts
 * move on the next setValue or layout.
 */
package app.ui.skin

import core.Log
import geom.Vector2
import rs.lib.mp.event.MotionSignal
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.CircleShape
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.RsEvent
import graphics.sprite.FontStyle
import graphics.sprite.TextField
import graphics.sprite.TextLabelFactory
import app.ui.button.BaseController

open class Slider : BaseController() {

    companion object

    private lateinit var valueLine: Rectangle
    private lateinit var outsideLine: Rectangle
    private lateinit var thumb: CircleShape
    private val tmpPoint = Vector2()
    /**
     * Down and up events are marked consumed, while move events are left unconsumed. A disabled
     * slider ignores all of them.
     */
    private val motionListener = ObjectEventListener { event: RsEvent ->
        if (!isEnabled) return@ObjectEventListener
        if (event.isDown) {
            event.consumed = true
            startDrag(event)
        } else if (event.isMove) {
            moveDrag(event)
        } else if (event.isUp) {
            event.consumed = true
            endDrag(event)
        }
    }

    private var labelStyle: FontStyle? = null
    private var labelField: TextField? = null
    private var pointerStart: Vector2? = null
    private var formatter: ValueFormatter? = null
    private var labelText: String? = null
    var onValueChanged: MotionSignal<Any?> = MotionSignal<Any?>()
    var onDragStarted: MotionSignal<Any?> = MotionSignal<Any?>()
    var onDragEnded: MotionSignal<Any?> = MotionSignal<Any?>()
    private var minValue = 0f
    private var maxValue = 1f
    private var value = 0f
    private var dragStartValue = 0f
    var dragState: Int = 1
        private set

    init {
        setSize(200f, 20f)
        isInteractive = true
        color = 0xeeeeee
    }

    private fun startDrag(event: RsEvent) {
        dragState = 2
        val local = Vector2(event.x, event.y)
        // The same vector is converted in place, so pointerStart ends up holding local
        // coordinates.
        pointerStart = local
        globalToLocal(local, local)
        // Example: width 200, insets 10 and 10, pointer at local x 100 gives (100-10)/180 = 0.5,
        // so value 0.5 in a 0..1 range.
        val proportion = (local.values[0] - leftInset) / (width - leftInset - rightInset)
        dragStartValue = minValue + proportion * (maxValue - minValue)
        this.setValue(dragStartValue)
        onDragStarted.dispatch(this)
    }

    private fun moveDrag(event: RsEvent) {
        if (dragState != 2) return
        updateDrag(event)
    }

    private fun endDrag(event: RsEvent) {
        if (dragState != 2) return
        dragState = 1
        onDragEnded.dispatch(this)
    }

    private fun updateDrag(event: RsEvent) {
        tmpPoint.values[0] = event.x
        tmpPoint.values[1] = event.y
        globalToLocal(tmpPoint, tmpPoint)
        val start = checkNotNull(pointerStart)
        // The insets cancel out, leaving the local horizontal distance from the drag start. A
        // 36-pixel move on a 180-pixel track adds 0.2 of the range.
        val relative = tmpPoint.values[0] - leftInset - (start.values[0] - leftInset)
        val proportion = relative / (width - leftInset - rightInset)
        this.setValue(dragStartValue + proportion * (maxValue - minValue))
    }

    fun getValue(): Float = value

    fun setValue(value: Float) {
        // An unchanged value dispatches nothing. NaN is rejected with a warning and leaves the
        // value as it was.
        if (this.value == value) return
        if (java.lang.Float.isNaN(value)) {
            Log.warn("RsSlider.setValue(), value is Float.NaN")
            return
        }
        this.value = value
        // Clamps into the range. With range 0..1, 1.3 is stored as 1 and -0.2 as 0.
        if (value < minValue) this.value = minValue
        if (value > maxValue) this.value = maxValue
        // Off stage the parts do not exist, so only the number is kept. doStageAdded lays them out
        // later.
        if (stage == null) return
        this.layoutParts()
        this.refreshLabel()
        onValueChanged.dispatch(this)
    }

    fun setMinValue(minValue: Float) {
        this.minValue = minValue
    }

    fun setMaxValue(maxValue: Float) {
        this.maxValue = maxValue
    }

    var leftInset: Float = 0f
        set(value) {
            if (field == value) return
            field = value
            invalidate()
        }
    var rightInset: Float = 0f
        set(value) {
            if (field == value) return
            field = value
            invalidate()
        }
    var topInset: Float = 0f
        set(value) {
            if (field == value) return
            field = value
            invalidate()
        }
    var bottomInset: Float = 0f
        set(value) {
            if (field == value) return
            field = value
            invalidate()
        }

    fun getTrackWidth(): Float = width - (leftInset + rightInset)

    private fun layoutParts() {
        val scale = requireStage().uiManager.scale
        val y = topInset + 8 * scale

        // Example: value 3 in range 2..6 gives fraction 0.25.
        val fraction = (value - minValue) / (maxValue - minValue)
        thumb.x = leftInset + getTrackWidth() * fraction
        thumb.y = valueLine.height / 2 + y

        valueLine.x = leftInset
        valueLine.y = y
        valueLine.width = getTrackWidth() * fraction

        // valueLine spans from the left inset to the thumb, and outsideLine covers the rest. With
        // leftInset 10, track 180 and fraction 0.25, the split is at 55 and outsideLine is 135
        // wide.
        val splitX = leftInset + getTrackWidth() * fraction
        outsideLine.x = splitX
        outsideLine.width = leftInset + getTrackWidth() - splitX
        outsideLine.y = y
    }

    fun setLabelStyle(fontStyle: FontStyle?) {
        labelStyle = fontStyle
    }

    fun setLabelText(text: String?) {
        if (labelText == text) return
        labelText = text
        refreshLabel()
    }

    private var showValue: Boolean = true

    private fun refreshLabel() {
        val valueString = formatter?.format(value) ?: ""
        // The label text is the prefix followed by the formatted value. With no formatter, or with
        // showValue off, the value part is empty.
        val finalText = (labelText ?: "") + if (showValue) valueString else ""

        // The text is built first but shown only while on a stage.
        if (stage == null) return
        updateLabel(finalText)
    }

    private fun updateLabel(text: String?) {
        val style = labelStyle
        if (style == null) {
            Log.warn("fontStyle missing, label text skipped, text=$text")
            return
        }

        var field = labelField
        // The text field is created and added on first use, then reused.
        if (field == null) {
            field = TextLabelFactory.createDefaultTextField(style)
            addChild(field)
            labelField = field
        }
        field.text = text ?: ""
        invalidate()
    }

    override var isEnabled: Boolean
        get() = super.isEnabled
        set(enabled) {
        if (isEnabled == enabled) return
        super.isEnabled = enabled
        updateThumbAlpha()
        invalidate()
    }

    private fun updateThumbAlpha() {
        // Before the first stage add there is no thumb yet; its alpha is set when it is made.
        if (!::thumb.isInitialized) return
        // A disabled slider shows its thumb at half alpha.
        thumb.alpha = if (isEnabled) 1f else 0.5f
    }

    fun setShowValue(showValue: Boolean) {
        this.showValue = showValue
    }

    fun setFormatter(formatter: ValueFormatter?) {
        this.formatter = formatter
        refreshLabel()
    }

    override fun onLayout() {
        val scale = requireStage().uiManager.scale
        layoutParts()

        labelField?.apply {
            x = leftInset
            y = valueLine.y + valueLine.height + 8 * scale
        }

        // The height fits the track, then the label, or 16 scaled units when there is no label,
        // then the bottom inset.
        height = valueLine.y + valueLine.height + (labelField?.height ?: 16 * scale) + bottomInset
    }

    override fun doStageAdded() {
        super.doStageAdded()
        val uiScale = requireStage().uiManager.scale
        valueLine = Rectangle()
        valueLine.setSize(4f, 2 * uiScale)
        addChild(valueLine)
        outsideLine = Rectangle()
        outsideLine.setSize(4f, 2 * uiScale)
        outsideLine.alpha = 0.4f
        addChild(outsideLine)

        thumb = CircleShape()
        // Called after the thumb exists, so a slider disabled before staging shows the faded
        // thumb.
        updateThumbAlpha()
        thumb.radius = 6 * uiScale
        addChild(thumb)

        refreshLabel()
        this.layoutParts()
        onMotion.add(motionListener)
    }

    override fun doStageRemoved() {
        // Each part is removed only if it is still attached.
        if (valueLine.parent != null) {
            removeChild(valueLine)
        }
        if (outsideLine.parent != null) {
            removeChild(outsideLine)
        }
        if (thumb.parent != null) {
            removeChild(thumb)
        }
        onMotion.remove(motionListener)
        super.doStageRemoved()
    }

    /**
     * Turns the current value into the text appended to the label prefix.
     */
    abstract class ValueFormatter {
        abstract fun format(value: Float): String
    }

    /** The style of the slider's label. */
    fun setStyle(value: FontStyle?) {
        setLabelStyle(value)
    }
}
