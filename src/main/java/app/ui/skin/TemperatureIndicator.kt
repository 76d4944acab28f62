/*
 * Shows the current temperature text in a sized UI component, with a small expand triangle beside
 * it. Joining the stage subscribes to UI style, moment model, temperature format and stage resize
 * events, which trigger a relayout or a recolor; leaving the stage removes the same four
 * subscriptions. Layout sets the size from the UI scale and device type and refreshes the text and
 * colors, then onLayout centers the text and places the triangle. doInit must run before layout
 * because it creates the text field and triangle that the other methods use.
 */
package app.ui.skin

import app.time.GuideTimer
import graphics.sprite.TextField
import graphics.sprite.FontStyle
import graphics.sprite.TextLabelFactory
import build.BuildFlags
import kotlin.math.abs
import units.TemperatureFormatter
import landscape2.LandscapeStage
import rs.lib.mp.event.Event
import rs.lib.mp.event.MotionSignal
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.ui.UiComponent
import yo.lib.mp.model.location.moment.MomentModel
import yo.lib.mp.model.location.moment.MomentModelDelta
import yo.lib.mp.model.weather.WeatherUtil

class TemperatureIndicator(private val momentModel: MomentModel) : UiComponent(null) {
    var changeEvent: MotionSignal<Any?> = MotionSignal()
    private var expanded = false
    private var expandedBackdrop: DisplayContainer? = null
    lateinit var textView: TextField
        private set
    private var useExpandBackdrop = false
    private var isReady = false
    private lateinit var expandMark: DisplayObject
    private var pulseTicker: GuideTimer? = null
    private val pulsePeriod = 1500
    private val momentListener: ObjectEventListener<Any?> = MomentListener()
    /**
     * Defers the relayout through threadController.post instead of running it inside the
     * formatter's notification.
     */
    private val threadListener = object : ObjectEventListener<Any?> {
        override fun onEvent(event: Any?) {
            threadController.post { layoutIndicator() }
        }
    }
    /**
     * Attached to stage resize in doStageAdded.
     */
    private val weatherListener = object : ObjectEventListener<Any?> {
        override fun onEvent(event: Any?) {
            layoutIndicator()
        }
    }
    private val styleListener = object : ObjectEventListener<Any?> {
        override fun onEvent(event: Any?) {
            updateColors()
        }
    }
    private val pulseListener = object : ObjectEventListener<Any?> {
        override fun onEvent(event: Any?) {
            onPulseTick(event as GuideTimer)
        }

        fun onPulseTick(e: GuideTimer) {
            // Skipped until the indicator is both ready and initialized, since expandMark is
            // lateinit.
            if (!this@TemperatureIndicator.isReady) {
                return
            }
            if (!isInitialized) {
                return
            }
            val timer = pulseTicker ?: throw IllegalStateException("Required value was null.")
            val cnt = timer.getCurrentTime()
            // A triangle wave over the 1500 ms period, going from 1 down to 0 and back. For
            // example, t = 375 gives 0.5 and t = 750 gives 0.
            val pulseAlpha: Float = abs((cnt % pulsePeriod).toFloat() / pulsePeriod - .5f) * 2 * 1f
            expandMark.setAlpha(if (isWorldEnabled) pulseAlpha else pulseAlpha * .5f)
        }
    }

    private var indicatorName = "TemperatureIndicator"

    init {
        setName("TemperatureIndicator")
    }

    private fun layoutIndicator() {
        val density = requireStage().getUiManager().scale
        // The base size is 140 by 45 times the UI scale, then scaled by 0.8 in mobile portrait, 1
        // in mobile landscape and 1.4 elsewhere. For example, scale 2 off mobile gives 392 by 126.
        var width = 140f * density
        var height = 45f * density
        val adapterScale: Float
        if (BuildFlags.isMobile()) {
            adapterScale = if (requireStage().isPortrait) .8f else 1f
        } else {
            adapterScale = 1.4f
        }
        width *= adapterScale
        height *= adapterScale
        this.setSize(width, height)

        // Content size adds a margin on every side
        height += 20f * density * 2f
        width += 20f * density * 2f
        contentHeight = height
        contentWidth = width
        this.textView.style = pickTextStyle()
        val text = WeatherUtil.formatTemperature(momentModel.weather, false, false)
        this.textView.text = text
        updateColors()
        this.expandMark.setVisible(this.expanded)
        this.invalidate()
    }

    private fun updateColors() {
        val look = requireStage().getUiManager()
        val foregroundColor = look.getIntProperty("color")
        var foregroundAlpha = look.getFloatProperty("alpha")
        // A disabled world halves the foreground alpha.
        if (!this.isWorldEnabled) {
            foregroundAlpha *= .5f
        }
        this.textView.multColor = foregroundColor
        this.textView.setAlpha(foregroundAlpha)
        this.expandMark.color = foregroundColor
        // Once ready, the pulse timer drives the triangle's alpha instead.
        if (!this.isReady) {
            this.expandMark.setAlpha(foregroundAlpha)
        }
    }

    private fun pickTextStyle(): FontStyle {
        val uiTheme = this.requireStage().getUiManager()
        // Uses the small font only in mobile portrait and the medium font otherwise.
        return if (BuildFlags.isMobile() && requireStage().isPortrait) uiTheme.requireRootControl().smallFontStyle else uiTheme
            .requireRootControl().mediumFontStyle
    }

    fun setExpanded(value: Boolean) {
        // Repeated values do nothing and dispatch no change event.
        if (expanded == value) return

        expanded = value

        // expandMark exists only after doInit; before that, its visibility is set by the next
        // layout.
        if (isInitialized) {
            expandMark.setVisible(value)
        }

        invalidate()

        changeEvent.dispatch(null)
    }

    fun isExpanded(): Boolean {
        return expanded
    }

    override fun getIndicatorView(): DisplayObject? {
        val realView = getDefaultView()
        // Returns the expanded backdrop instead of the default view when useExpandBackdrop is set.
        return if (this.useExpandBackdrop) this.expandedBackdrop else realView
    }

    override fun doDispose() {
        super.doDispose()

        if (pulseTicker != null) {
            pulseTicker!!.stop()
            pulseTicker = null
        }
    }

    override fun doInit() {
        val textField = TextLabelFactory.createDefaultTextField(pickTextStyle())
        addChild(textField)
        this.textView = textField
        val triangle = checkNotNull(LandscapeStage.getInstance().renderTarget).createSprite("left-expand-triangle")
        // Tinted white here; updateColors later sets the UI foreground color.
        triangle.color = 0xFFFFFF
        // Hidden until expanded.
        triangle.setVisible(false)
        if (BuildFlags.isTv()) {
            triangle.setScale(1.5f)
        }
        addChild(triangle)
        this.expandMark = triangle
    }

    override fun doStageAdded() {
        super.doStageAdded()

        val stage = requireStage()
        stage.getUiManager().events.add(styleListener)
        momentModel.onChange.add(momentListener)
        TemperatureFormatter.onChange.add(threadListener)
        stage.onResize.add(weatherListener)

        // Lays out immediately so the text and size are current on arrival.
        layoutIndicator()
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        val stage = requireStage()
        stage.getUiManager().events.remove(styleListener)
        momentModel.onChange.remove(momentListener)
        TemperatureFormatter.onChange.remove(threadListener)
        stage.onResize.remove(weatherListener)
    }

    override fun onLayout() {
        if (hasBackground()) {
            layoutBackground()
        }

        // Floors positions to whole units to center the text inside the component.
        this.textView.setX(Math.floor((this.width / 2 - textView.width / 2).toDouble()).toFloat())
        this.textView.setY(Math.floor((this.height / 2 - textView.height / 2).toDouble()).toFloat())
        val density = requireStage().getUiManager().scale
        // The triangle sits 4 units times the UI scale from the left, centered vertically in the
        // layout height.
        this.expandMark.setX(Math.floor((4 * density).toDouble()).toFloat())
        this.expandMark.setY(
            Math.floor((this.layoutHeight / 2 - DisplayUtil.getHeightOf(expandMark) / 2).toDouble())
                .toFloat()
        )

        DisplayUtil.setSizeOf(getBackground(), this.layoutWidth, this.layoutHeight)

        updateColors()
    }

    @Suppress("INAPPLICABLE_JVM_NAME")
    @JvmName("readName")
    override fun getName(): String? {
        return indicatorName
    }

    private inner class MomentListener : ObjectEventListener<Any?> {
        override fun onEvent(event: Any?) {
            onMomentDelta(event as Event)
        }

        fun onMomentDelta(value: Event) {
            val delta = value.data as MomentModelDelta
            // Only full or weather changes refresh the text.
            if (delta.all || delta.weather) {
                layoutIndicator()
            }
        }
    }

    companion object

}
