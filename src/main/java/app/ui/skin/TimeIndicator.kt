package app.ui.skin

import app.time.TimeFormat
import app.ui.button.BaseController
import app.ui.button.ScrollLimits
import rs.lib.mp.event.MotionSignal
import rs.lib.mp.event.ValueEvent
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.RsEvent
import rs.lib.mp.pixi.Sprite
import rs.lib.mp.pixi.Sprite2
import rs.lib.mp.pixi.TextureRegion
import rs.lib.mp.time.Moment

/**
 * The HUD's clock: the moment's time label on a skin, with an optional icon before it. The skin
 * is dimmed while the indicator reaches below the hud's read-conflict level.
 */
class TimeIndicator(val moment: Moment) : BaseController() {
    /** Carries each touch event of the indicator. */
    val onTouch = MotionSignal<ValueEvent>()

    private val timeLabel = TimeLabel(moment)
    private var skin: DisplayObject? = null
    private var icon: Sprite2? = null
    private var marginTop = 0f
    private var marginBottom = 0f
    private var hudReadConflict: ScrollLimits? = null
    private val limitListener: (Any?) -> Unit = { invalidate() }

    init {
        addChild(timeLabel)
    }

    fun getTimeLabel(): TimeLabel = timeLabel

    fun setHudReadConflict(value: ScrollLimits) {
        hudReadConflict?.onChange?.remove(limitListener)
        hudReadConflict = value
        value.onChange?.add(limitListener)
        invalidate()
    }

    fun setSkin(value: DisplayObject) {
        skin?.let { removeChild(it) }
        skin = value
        addChildAt(value, 0)
        invalidate()
    }

    fun setIconTexture(value: TextureRegion?) {
        icon?.let { removeChild(it) }
        icon = value?.let { Sprite2(it) }
        icon?.let { addChild(it) }
        invalidate()
    }

    fun setMarginTop(value: Float) {
        marginTop = value
        invalidate()
    }

    fun setMarginBottom(value: Float) {
        marginBottom = value
        invalidate()
    }

    override fun doMotion(e: RsEvent) {
        onTouch.dispatch(ValueEvent("touch", e))
    }

    override fun onLayout() {
        // The label is as wide as the inspector's time item: 95 units, 120 for a 12-hour format.
        timeLabel.width = (if (TimeFormat.getDefault().isCompact()) 95 else 120) * requireStage().hitTester.scale
        timeLabel.validate()
        var x = 0f
        val icon = icon
        if (icon != null) {
            icon.y = marginTop + (timeLabel.height - icon.height) / 2
            x = icon.width
        }
        timeLabel.x = x
        timeLabel.y = marginTop
        applySize(x + timeLabel.width, marginTop + timeLabel.height + marginBottom, false)
        val skin = skin ?: return
        (skin as? Sprite)?.setSize(width, height)
        val bottom = hudReadConflict?.getBottom() ?: -1
        skin.alpha = if (bottom != -1 && worldTransform[5] + height > bottom) 0.5f else 1f
    }
}
