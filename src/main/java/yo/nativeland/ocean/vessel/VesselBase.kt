package yo.nativeland.ocean.vessel

import app.effects.OceanLifePart
import landscape3.LandscapeView
import math.Range
import rs.lib.mp.pixi.DisplayContainer
import util.RandomUtils
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import kotlin.math.abs
import kotlin.math.max
import kotlin.random.Random

/**
 * A vessel crossing the ocean: the sprite [name] of the life part's sprite tree sails across the
 * view at its [info]'s speed, sitting [VesselInfo.depth] of its height in the water, and leaves
 * once across.
 */
open class VesselBase(val life: OceanLifePart, name: String, val info: VesselInfo) :
    LandscapeActor(life.getModelChecked(), checkNotNull(life.spriteTree.createByKey(name))) {
    private var spawnMode = SpawnMode.OFFSCREEN_INSTANT
    private var respawnable = false
    private var running = false

    /**
     * How far across the view the vessel has come, 0 to 1
     */
    var progress = 0f
        private set

    /**
     * Seconds the vessel takes to cross the view
     */
    val travelTime: Float
        get() = calcTravelTime(landscapeView, info)

    init {
        // It takes the air's light at its depth, as the ocean's animals do.
        takesLight = true
        // A negative speed sails from right to left.
        direction = if (info.speed < 0) 1 else 2
        worldZ = RandomUtils.randomInRange(info.zRange)
        autoSizeAndHitArea()
    }

    fun setSpawnMode(mode: SpawnMode) {
        spawnMode = mode
    }

    /**
     * A respawnable vessel sails in again from its start side when it has left the view.
     */
    fun setRespawnable(value: Boolean) {
        respawnable = value
    }

    /**
     * Sets out: a landscape spawn starts somewhere along the way, an offscreen one at the edge.
     */
    fun start() {
        progress = if (spawnMode == SpawnMode.LANDSCAPE) Random.nextFloat() else 0f
        running = true
        place()
    }

    override fun tick(delta: Long) {
        super.tick(delta)
        if (!running || !life.isPlaying()) return
        progress += delta / 1000f / travelTime
        if (progress > 1f) {
            if (respawnable) progress = 0f
            else {
                running = false
                exited()
                return
            }
        }
        place()
    }

    private fun place() {
        val width = max(landscapeView.landscapeWidth, 1).toFloat()
        // Direction 2 runs left to right, 1 right to left; the vessel starts and ends just out of
        // view.
        val f = if (direction == 2) progress else 1f - progress
        screenX = -this.width + f * (width + 2 * this.width)
        content.y = height * info.depth
    }

    companion object {
        enum class SpawnMode { LANDSCAPE, OFFSCREEN_INSTANT, OFFSCREEN_DELAYED, OFFSCREEN_LANDSCAPE }

        /**
         * A kind of vessel: seconds between two of them ([delay]), speed in km/h (negative
         * sails leftwards), the range of depths it sails at ([zRange]), its [pitch], size
         * ([scale]), [category] (below 100 rock on the waves) and [depth], the part of its height
         * below the waterline (negative lifts it).
         */
        open class VesselInfo(
            delay: Float,
            val speed: Float,
            zRange: Range,
            val pitch: Float,
            val scale: Int,
            val category: Int,
            val depth: Float
        ) {
            var delay = delay
                private set

            var zRange = zRange
                private set

            fun setDelay(value: Float) {
                delay = value
            }

            /** Sets [zRange]. */
            fun setDelayRange(value: Range) {
                zRange = value
            }
        }

        /**
         * Seconds to cross [view] at [info]'s speed, a unit of the view being a meter.
         */
        fun calcTravelTime(view: LandscapeView, info: VesselInfo): Float =
            max(view.landscapeWidth, 1) / max(abs(info.speed) / 3.6f, 0.1f)
    }
}
