package ui.widgets

import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Sprite
import kotlin.math.max

/**
 * A sized box that places its children in rows, left to right, starting a new row where the next
 * child would pass the box's width. A size change or a child change marks the box invalid; the
 * stage's box manager validates it in one deferred pass. Subclasses place their children in
 * [doLayout].
 */
open class FlowGroup(open val backgroundColor: Int = -1, open val backgroundAlpha: Float = 1f) : DisplayContainer(), Sprite {
    private var invalid = true
    private var explicitWidth = Float.NaN
    private var explicitHeight = Float.NaN
    private var actualWidth = 0f
    private var actualHeight = 0f

    /**
     * Space between neighbours, in both directions.
     */
    var gap = 0f
        set(value) {
            if (field == value) return
            field = value
            invalidate()
        }

    /**
     * A full-screen group takes the stage's viewport size when it is added to a stage.
     */
    var isFullScreen = false

    override var isVisible: Boolean
        get() = super.isVisible
        set(value) {
            if (super.isVisible == value) return
            super.isVisible = value
            onVisibilityChanged(value)
        }

    override var width: Float
        get() = actualWidth
        set(value) {
            setSize(value, explicitHeight)
        }

    override var height: Float
        get() = actualHeight
        set(value) {
            setSize(explicitWidth, value)
        }

    override fun setSize(w: Float, h: Float) {
        if (explicitWidth == w && explicitHeight == h) return
        explicitWidth = w
        explicitHeight = h
        if (!w.isNaN()) actualWidth = w
        if (!h.isNaN()) actualHeight = h
        invalidate()
    }

    fun isInvalid(): Boolean = invalid

    fun invalidate() {
        if (!invalid) {
            invalid = true
            doLayoutPendingChange(true)
        }
        val stage = stage ?: return
        stage.boxManager.scheduleValidation(this)
    }

    fun validate() {
        if (!invalid || isDisposed) return
        invalid = false
        doLayoutPendingChange(false)
        doLayout()
    }

    fun relayout() {
        invalidate()
        validate()
    }

    protected open fun doLayout() {
        onLayout()
    }

    protected open fun onLayout() {
        layout()
    }

    /**
     * Rows of children; a NaN width means one row. A NaN size takes the extent of the rows.
     */
    open fun layout() {
        val rowWidth = if (explicitWidth.isNaN()) Float.MAX_VALUE else explicitWidth
        var x = 0f
        var y = 0f
        var rowHeight = 0f
        var extentX = 0f
        for (child in children) {
            if (!child.isVisible) continue
            val w = (child as? Sprite)?.width ?: 0f
            val h = (child as? Sprite)?.height ?: 0f
            if (x > 0f && x + w > rowWidth) {
                x = 0f
                y += rowHeight + gap
                rowHeight = 0f
            }
            child.x = x
            child.y = y
            x += w
            extentX = max(extentX, x)
            x += gap
            rowHeight = max(rowHeight, h)
        }
        if (explicitWidth.isNaN()) actualWidth = extentX
        if (explicitHeight.isNaN()) actualHeight = y + rowHeight
    }

    override fun addChild(child: DisplayObject) {
        super.addChild(child)
        invalidate()
    }

    override fun removeChild(child: DisplayObject) {
        super.removeChild(child)
        invalidate()
    }

    protected open fun onVisibilityChanged(value: Boolean) {}

    /**
     * Called when the box becomes invalid (true) and when it is validated (false).
     */
    protected open fun doLayoutPendingChange(layoutPending: Boolean) {}

    private var play = false

    fun isPlay(): Boolean = play

    fun setPlay(v: Boolean) {
        if (play == v) return
        play = v
        doPlay(v)
    }

    protected open fun doPlay(v: Boolean) {}

    override fun doStageAdded() {
        super.doStageAdded()
        if (isFullScreen) {
            val stage = requireStage()
            setSize(stage.getViewportWidth(), stage.getViewportHeight())
        }
        if (invalid) invalidate()
    }

    fun setBounds(x: Float, y: Float, w: Float, h: Float) {
        this.x = x
        this.y = y
        setSize(w, h)
    }
}
