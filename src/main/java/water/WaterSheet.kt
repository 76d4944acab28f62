package water

import rs.lib.mp.pixi.Sprite2
import rs.lib.mp.pixi.TextureRegion

/**
 * One sheet of ripples drawn with the water texture. The ripples run through one cycle every
 * [periodMs]; a sheet with speed 0 stands still, one with amplitude 0 lies flat.
 */
class WaterSheet(texture: TextureRegion?) : Sprite2(texture) {
    var periodMs = 1000L

    var animationPeriodMs: Int
        get() = periodMs.toInt()
        set(value) {
            periodMs = value.toLong()
        }

    /**
     * How far the ripples drift in one cycle
     */
    var waveSpeed = 0f

    var lineGap = 0f

    var cellSize = 0f
        private set
    var waveScale = 1f
        private set
    var lineThickness = 1f
        private set
    var lineLength = 0f
        private set
    var startY = 0f
        private set
    var bandHeight = 0f
        private set
    var spreadX = 0f
        private set
    var maxLineWidth = 0f
        private set

    /**
     * Depths of the near and far edges of the sheet
     */
    var nearZ = 0f
        private set
    var farZ = 0f
        private set

    var amplitude = 0f
        private set
    var intensity = 0f
        private set
    var speed = 1f
        private set

    /**
     * Where the ripples are in their cycle, 0..1
     */
    var phase = 0f
        private set

    private var lastTime = -1L

    fun setCellSize(value: Float) {
        cellSize = value
    }

    fun setWaveScale(value: Float) {
        waveScale = value
    }

    fun setLineThickness(value: Float) {
        lineThickness = value
    }

    fun setLineLength(value: Float) {
        lineLength = value
    }

    fun setStartY(value: Float) {
        startY = value
    }

    fun setBandHeight(value: Float) {
        bandHeight = value
    }

    fun setSpreadX(value: Float) {
        spreadX = value
    }

    fun setMaxLineWidth(value: Float) {
        maxLineWidth = value
    }

    fun setNearZ(value: Float) {
        nearZ = value
    }

    fun setFarZ(value: Float) {
        farZ = value
    }

    fun setAmplitude(value: Float) {
        amplitude = value
    }

    fun setIntensity(value: Float) {
        intensity = value
        alpha = value
    }

    fun setSpeed(value: Float) {
        speed = value
    }

    /**
     * A new sheet with this sheet's texture and settings.
     */
    fun copy(): WaterSheet {
        val sheet = WaterSheet(texture)
        sheet.periodMs = periodMs
        sheet.waveSpeed = waveSpeed
        sheet.lineGap = lineGap
        sheet.cellSize = cellSize
        sheet.waveScale = waveScale
        sheet.lineThickness = lineThickness
        sheet.lineLength = lineLength
        sheet.startY = startY
        sheet.bandHeight = bandHeight
        sheet.spreadX = spreadX
        sheet.maxLineWidth = maxLineWidth
        sheet.nearZ = nearZ
        sheet.farZ = farZ
        sheet.amplitude = amplitude
        sheet.setIntensity(intensity)
        sheet.speed = speed
        sheet.x = x
        sheet.y = y
        sheet.width = width
        sheet.height = height
        return sheet
    }

    override fun frameUpdate(time: Long) {
        super.frameUpdate(time)
        val last = lastTime
        lastTime = time
        if (last == -1L || speed == 0f) return
        phase = (phase + (time - last).toFloat() / periodMs) % 1f
    }
}
