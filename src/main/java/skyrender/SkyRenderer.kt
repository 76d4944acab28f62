package skyrender

/**
 * Draws the sky behind a landscape view: the area it fills ([setSize]), the height of the mask
 * that hides the sky below the horizon and where the sky starts on screen, all in [unit]s of
 * screen pixels. Set values take effect on [apply].
 */
class SkyRenderer {
    /**
     * Screen pixels per sky unit
     */
    var unit = 1f

    /**
     * Size of the sun and the moon relative to their drawn size
     */
    var scaleFactor = 1f

    var width = 0f
        private set
    var height = 0f
        private set
    private var maskHeight = 0f
    private var offsetX = 0f
    private var offsetY = 0f

    /**
     * The set values, as last applied
     */
    var isApplied = false
        private set

    fun setSize(width: Float, height: Float) {
        this.width = width
        this.height = height
        isApplied = false
    }

    fun getMaskHeight(): Float = maskHeight

    fun setMaskHeight(value: Float) {
        maskHeight = value
        isApplied = false
    }

    /**
     * The mask never reaches below the sky's own height
     */
    fun getLimitHeight(): Float = height

    fun setOffsetY(value: Float) {
        offsetY = value
        isApplied = false
    }

    fun setOffset(x: Float, y: Float) {
        offsetX = x
        offsetY = y
        isApplied = false
    }

    fun apply() {
        isApplied = true
    }
}
