/*
 * Runs the airport's planes on the stage ticker: after a delay a random plane is added to the
 * runway child and a takeoff component moves it, and when it finishes the plane is removed and a
 * new delay is drawn. Only one plane flies at a time, and the delay counts down only while none
 * does. Detaching removes the ticker listener and the plane in flight.
 */
package app.planes

import landscape3.LandscapePart
import random.RandomGenerator
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.SpriteTreeDiskLoadTask
import rs.lib.mp.pixi.TextureBinding

/**
 * The airport's planes: now and then one of [symbols] of the shared aircraft sprite tree rolls
 * along the runway (the part's child [runway], the planes' parent) and takes off, one way or the
 * other.
 */
class PlanesPart(path: String, private val symbols: Array<String>) : LandscapePart(path) {
    private val runway = LandscapePart()
    private var plane: Plane? = null
    private var takeoff: PlaneTakeoffComponent? = null
    /**
     * Milliseconds to the next plane; the first comes after 10 s.
     */
    private var timer = FIRST_DELAY

    /**
     * Kept as one reference so onDetach removes the same listener onAttached added.
     */
    private val tickListener: (Long) -> Unit = { tick(context.stage.ticker.deltaMs) }

    init {
        addChild2(runway)
    }

    fun textureBinding(): TextureBinding? = (landscape.yoStage.textureRepo.aircraftsTask as SpriteTreeDiskLoadTask).textureBinding

    /** The runway's length, landscape pixels. */
    val runwayLength: Float
        get() = RUNWAY_LENGTH * stageScale

    val planesContainer: DisplayContainer
        get() = getContainer()

    override fun onAttached() {
        context.stage.ticker.onTick.add(tickListener)
    }

    /**
     * Clears the plane like land does but leaves the timer as it is.
     */
    override fun onDetach() {
        context.stage.ticker.onTick.remove(tickListener)
        takeoff?.dispose()
        takeoff = null
        plane?.let {
            runway.removeChild2(it)
            it.actor.dispose()
        }
        plane = null
    }

    override fun onVisibilityChanged(value: Boolean) {
        // The takeoff is paused while the part is hidden and resumes when it shows again.
        takeoff?.setPaused(!value)
    }

    private fun tick(dt: Long) {
        if (!isPlaying()) return
        val takeoff = takeoff
        // While a takeoff runs, the timer does not count down.
        if (takeoff != null) {
            if (takeoff.isFinished) land()
            return
        }
        timer -= dt
        if (timer <= 0) send()
    }

    private fun send() {
        val plane = Plane(symbols[RandomGenerator.instance.nextInt(symbols.size)])
        runway.addChild2(plane)
        val speed = 120f * stageScale
        // Either direction has even odds; with stageScale 2 the speed is 240 one way or -240 the
        // other.
        plane.actor.vx = if (RandomGenerator.instance.nextFloat() < 0.5f) speed else -speed
        // A plane heading left is drawn mirrored.
        plane.actor.isFlipX = plane.actor.vx < 0
        plane.actor.worldY = RUNWAY_Y * stageScale
        val takeoff = PlaneTakeoffComponent(plane)
        takeoff.setMaxX(runwayLength)
        takeoff.setTicker(context.stage.ticker)
        takeoff.start()
        this.plane = plane
        this.takeoff = takeoff
    }

    /** The plane has flown out of sight; the next one comes in a while. */
    private fun land() {
        takeoff?.dispose()
        takeoff = null
        plane?.let {
            runway.removeChild2(it)
            it.actor.dispose()
        }
        plane = null
        // Draws 30000 plus a value below 30000, so the next plane comes after 30 to 60 s.
        timer = MIN_DELAY + RandomGenerator.instance.nextInt((MAX_DELAY - MIN_DELAY).toInt())
    }

    companion object {
        private const val RUNWAY_LENGTH = 800f
        private const val RUNWAY_Y = 1000f
        private const val FIRST_DELAY = 10000L
        private const val MIN_DELAY = 30000L
        private const val MAX_DELAY = 60000L
    }
}
