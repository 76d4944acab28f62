/*
 * Spawns drifting balloon actors into a landscape container, inside an anchor rectangle that is
 * the sky renderer's size mapped into the parent container's space. Attaching sets up the
 * projector, computes the anchor, may spawn one balloon, and subscribes to sky changes and a
 * timer; detaching drops those subscriptions. Each timer tick spawns a balloon just off screen and
 * asks for another random delay. The weather checks in canSpawnBalloon gate both the timer and the
 * random spawn. A live-balloon count, raised on creation and lowered on dispose, caps the
 * twelve-balloon burst run by the fiesta command.
 */
package app.balloon

import app.time.GuideTimer
import landscape2.LandscapeStage
import landscape3.LandscapePart
import p6.Projector
import pc.SkyModelDelta
import rs.lib.mp.event.Event
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.gl.actor.ActorEvent
import rs.lib.mp.gl.actor.PhysicsActor
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.Rect2
import core.FloatRange
import core.Log
import random.RandomGenerator
import util.RandomUtils

class BalloonSpawner(name: String, typeName: String) : LandscapePart(name, typeName) {
    /**
     * Live balloons created here; raised in createBalloon and lowered by BalloonDisposeListener.
     */
    private var balloonCount: Int = 0
    private lateinit var balloonFactory: BalloonFactory
    private var balloon: Balloon? = null
    var heightRange: FloatRange = FloatRange(600f, 1200f)
    var host: BalloonHost = BalloonHost(this)
    private var projector: Projector = Projector()
    private val fiestaTimer: GuideTimer = GuideTimer(1000, 1)

    /**
     * NaN means no offset has been set, so updateAnchor leaves the height unchanged.
     */
    private var anchorOffset: Float = Float.NaN

    private val anchorRect: Rect2 = Rect2(0f, 0f, 200f, 200f)
    private val skyListener: ObjectEventListener<Any?> = SkyDeltaListener()
    private val timerListener: ObjectEventListener<Any?> = TimerListener()
    private val disposeListener: ObjectEventListener<Any?> = BalloonDisposeListener()

    /**
     * True only when attached, the absolute wind speed is within 2..15, there is no precipitation,
     * the temperature is not below -15, and this is not a preview. For example, wind -3 passes,
     * while 1.5 or 20 fails.
     */
    private fun canSpawnBalloon(): Boolean {
        var windSpeed = context.getWindSpeed()
        var weather = isAttached
        weather = weather && !(Math.abs(windSpeed) < 2 || Math.abs(windSpeed) > 15)
        weather = weather && !context.momentModel.weather.sky.precipitation.isPrecipitation
        weather = weather && !(context.momentModel.weather.temperature.value < -15)
        weather = weather && !context.isPreview()
        return weather
    }

    /**
     * Rebuilds anchorRect from the sky renderer size in units, then converts it from sky view
     * local space through global space into the parent container's local space.
     */
    private fun updateAnchor() {
        val sky = getModelChecked().skyRenderer
        anchorRect.x = 0f
        anchorRect.y = 0f
        anchorRect.width = sky.width * sky.unit
        anchorRect.height = sky.height * sky.unit

        // Map the sky rect into the parent container's space
        val rect = getModelChecked().screenController.skyView.rectLocalToGlobal(anchorRect, anchorRect)
        val rect1 = checkNotNull(parent).getContainer().rectGlobalToLocal(rect, rect)

        // Apply the anchor offset relative to the current vertical offset
        val offset = getModelChecked().transform.pan.values[1]
        // The converted height grows by the gap between the requested offset and the current
        // vertical pan. For example, offset 300 with pan 100 adds 200.
        if (!anchorOffset.isNaN()) {
            rect1.height = rect1.height + (anchorOffset - offset)
        }
    }

    private fun maybeSpawnBalloon() {
        if (!context.isPreview() && canSpawnBalloon() && RandomGenerator.Default.nextFloat() < 0.1) {
            spawnBalloon(false)
        }
    }

    /**
     * The shared sprite tree must be loaded and its balloon entry must be a DisplayContainer,
     * otherwise the check or the cast throws.
     */
    private fun createBalloon(): Balloon {
        val spriteTree = checkNotNull(LandscapeStage.Companion.getInstance().textureRepo.landscapeShareTask.spriteTree)
        val displayObject = spriteTree.getRequired("YoBalloon")
        val dob = displayObject as DisplayContainer
        this.balloonFactory.setup(dob)
        val b = Balloon(this, dob)
        this.balloonCount++
        b.onDisposed.add(disposeListener)
        b.projector = this.projector
        b.autodispose = true
        b.isFlying = true
        b.isDrifting = true
        return b
    }

    private fun spawnBalloonAt(tx: Float, ty: Float) {
        val b = createBalloon()
        b.screenX = tx
        b.screenY = ty
        b.scale = stageScale
        // Depth is drawn from heightRange, 600..1200 unless changed.
        b.worldZ = randomHeight()
        getContainer().addChild(b)
        this.balloon = b
    }

    private fun spawnAtAnchor() {
        spawnBalloonAt(anchorRect.x + anchorRect.width / 2, anchorRect.y + anchorRect.height * RandomGenerator.Default.nextFloat())
    }

    private fun spawnFiestaBalloon() {
        val b = createBalloon()
        b.isFiestaBalloon = true
        val factor = stageScale
        // Vertical speed is between -15 and -40, scaled by stageScale. For example, a draw of 0.5
        // at scale 2 gives -55.
        b.vy = (-15 - 25 * RandomGenerator.Default.nextFloat()) * factor
        b.worldZ = randomHeight()
        b.screenX = host.randomX()
        // Starts below the anchor's bottom edge by the balloon's scaled height.
        b.screenY = anchorRect.y + anchorRect.height + b.height * b.dobScale
        getContainer().addChild(b)
    }

    private fun startFiesta() {
        if (!hasContainer()) return

        // The cap counts only balloons still alive, so a burst is refused while more than 5
        // remain.
        if (balloonCount > 5) {
            Log.i("Fiesta skipped because there are more than 5 balloons")
            return
        }

        for (i in 0 until 12) {
            spawnFiestaBalloon()
        }
    }

    private fun scheduleFiesta() {
        if (!canSpawnBalloon()) {
            fiestaTimer.stop()
            return
        }

        if (fiestaTimer.isRunning()) {
            return
        }

        // The delay is a random 5 seconds to 45 minutes, converted to milliseconds; for example,
        // 60 becomes 60000.
        val delay = (RandomUtils.randomFloat(5f, 45 * 60f) * 1000).toLong()
        fiestaTimer.setDelay(delay)
        fiestaTimer.start()
    }

    override fun onDetach() {
        getModelChecked().skyRenderer.onChange.remove(skyListener)
        fiestaTimer.onTick.remove(timerListener)
    }

    override fun onInit() {
        balloonFactory = BalloonFactory(context)
    }

    override fun onVisibilityChanged(value: Boolean) {
        super.onVisibilityChanged(value)

        // Stopping first means the following scheduleFiesta sees an idle timer and picks a new
        // delay if spawning is allowed.
        if (!value) {
            fiestaTimer.stop()
        }

        scheduleFiesta()
    }

    override fun matchesName(name: String): Boolean {
        when (name) {
            "spawnBalloon" -> {
                spawnBalloon(false)
                return true
            }

            "fiesta" -> {
                startFiesta()
                return true
            }

            "spawnDebugBalloon" -> {
                spawnAtAnchor()
                return true
            }
        }

        return false
    }

    fun getAnchorRect(): Rect2 {
        return anchorRect
    }

    fun randomHeight(): Float {
        return RandomUtils.randomInRange(heightRange)
    }

    fun setAnchorOffset(offset: Float) {
        anchorOffset = offset

        // When detached, the stored offset is applied later by the call to updateAnchor in
        // onAttachDob.
        if (!isAttached) return

        updateAnchor()
    }

    /** Balloons fly up to [height] above the sky's bottom, in stage units. */
    fun setFlightHeight(height: Float) {
        setAnchorOffset(height)
    }

    fun spawnBalloon(forceOffscreen: Boolean) {
        val bal = createBalloon()
        var x = 0f

        // Off-screen spawns start half a scaled balloon width past the left edge, or past the
        // right edge when wind is negative. For example, width 100 at scale 0.5 gives x = -25.
        if (forceOffscreen) {
            x = -bal.width * bal.dobScale / 2
            if (context.getWindSpeed() < 0) {
                x = anchorRect.width + bal.width * bal.dobScale / 2
            }
        } else {
            x = anchorRect.x + RandomGenerator.Default.nextFloat() * anchorRect.width
        }

        spawnBalloonAt(x, anchorRect.y + anchorRect.height * RandomGenerator.Default.nextFloat())
    }

    override fun onAttachDob() {
        // Projector center and horizon sit at half of 1024 times stageScale, for example 1024 at
        // stage scale 2.
        val size = (1024 * stageScale).toInt()
        projector.setup(size / 2f, 0f, 500f, projector.focalLength)
        projector.setFocalLength(400f)
        projector.setFlipX(false)
        projector.horizonY = size / 2f

        val sky = getModelChecked().skyRenderer
        // The anchor must be current before the first spawn reads it.
        updateAnchor()

        maybeSpawnBalloon()

        scheduleFiesta()
        sky.onChange.add(skyListener)
        fiestaTimer.onTick.add(timerListener)
    }

    /**
     * Open so randomX can be overridden; by default it picks an x uniformly across the anchor
     * width.
     */
    open class BalloonHost(private val owner: BalloonSpawner) {
        open fun randomX(): Float {
            val rect = owner.getAnchorRect()
            return rect.x + RandomUtils.randomFloat(0f, rect.width)
        }
    }

    private inner class BalloonDisposeListener : ObjectEventListener<Any?> {
        override fun onEvent(event: Any?) {
            onBalloonDisposed(event as ActorEvent)
        }

        fun onBalloonDisposed(e: ActorEvent) {
            (e.target as PhysicsActor).onDisposed.remove(this)
            balloonCount--
        }
    }

    private inner class SkyDeltaListener : ObjectEventListener<Any?> {
        override fun onEvent(event: Any?) {
            onSkyDelta(event as Event)
        }

        fun onSkyDelta(event: Event) {
            val delta = event.data as SkyModelDelta
            // Only full or size changes move the anchor; other sky changes are ignored.
            if (delta.all || delta.size) updateAnchor()
        }
    }

    private inner class TimerListener : ObjectEventListener<Any?> {
        override fun onEvent(event: Any?) {
            onTimerTick(event as GuideTimer)
        }

        /**
         * Each tick adds one balloon just off screen, then asks for the next delay, which stops
         * the timer if conditions no longer allow spawning.
         */
        fun onTimerTick(e: GuideTimer) {
            spawnBalloon(true)
            scheduleFiesta()
        }
    }
}
