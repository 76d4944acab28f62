package app.ui.skin

import animation.Tween
import app.ui.button.BaseController
import landscape2.LandscapeStage
import landscapecontext.LandscapeContext
import rs.lib.mp.pixi.Sprite2

/**
 * A symbol of the UI atlas that beats once in its box when shown: over the duration it grows
 * from its scale to the maximum scale and back, fading in to the peak alpha and out again.
 */
class HeartIndicator(context: LandscapeContext) : BaseController() {
    var symbolName = ""
    private var scaleWidth = 1f
    private var maxScaleWidth = 1f
    private var peakAlpha = 1f
    private var duration = 1000
    private var pivot = 0
    private var symbol: Sprite2? = null

    private val beat = object : Tween() {
        private var phase = 0f

        override fun getValue(): Float = phase

        public override fun setValue(value: Float) {
            phase = value
            val symbol = symbol ?: return
            // The beat rises for the first half of the duration and falls for the second.
            val k = if (value < 0.5f) value * 2 else (1 - value) * 2
            symbol.setScale(scaleWidth + (maxScaleWidth - scaleWidth) * k)
            symbol.alpha = peakAlpha * k
        }
    }

    fun getScaleWidth(): Float = scaleWidth

    fun setScaleWidth(value: Float) {
        scaleWidth = value
    }

    fun setMaxScaleWidth(value: Float) {
        maxScaleWidth = value
    }

    fun setPeakAlpha(value: Float) {
        peakAlpha = value
    }

    fun setDuration(value: Int) {
        duration = value
    }

    /** Where in the box the symbol sits, as a keypad digit: 7 top left, 5 centre, 3 bottom right. */
    fun setPivot(value: Int) {
        pivot = value
        invalidate()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        val symbol = LandscapeStage.getInstance().uiAtlas.createSprite(symbolName)
        addChild(symbol)
        this.symbol = symbol
        beat.setValue(0f)
        beat.target = 1f
        beat.setDuration(duration.toLong())
        beat.start()
    }

    override fun doStageRemoved() {
        beat.stop()
        symbol?.let { removeChild(it) }
        symbol = null
        super.doStageRemoved()
    }

    override fun onLayout() {
        val symbol = symbol ?: return
        val column = (pivot - 1) % 3
        val row = 2 - (pivot - 1) / 3
        symbol.x = width * column / 2f
        symbol.y = height * row / 2f
    }
}
