/*
 * Runs one passenger train at a time on the stage's frames. Once attached, it hooks the stage
 * ticker and starts loading the train collection, only on the first attach. Frames do nothing
 * while the landscape isn't playing or before the load succeeds. After the first delay it spawns a
 * train aimed at stopX. When that train reaches state 3, it asks the parent WheelLandscape to
 * spawn passengers, once per train. When the train is disposed, the slot clears and a fresh random
 * delay starts.
 */
package landscape.train

import landscape.wheel.TrainAssetsLoadTask
import landscape.wheel.WheelLandscape
import landscape3.LandscapePart
import random.RandomGenerator
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil
import train.Locomotive
import train.Train
import train.Van

/**
 * Sends trains of a locomotive and [minVans] to [maxVans] vans along [line], now one way, now the
 * other; each stops with its front at [stopX], lets its passengers out on the station's street
 * and goes on. The trains are built from the train collection (TrainAssetsLoadTask).
 */
class TrainSpawnTask(
    private val minVans: Int,
    private val maxVans: Int,
    private val stopX: Float,
    private val line: LandscapePart
) : LandscapePart(null) {
    private lateinit var assets: TrainAssetsLoadTask
    private var train: Train? = null
    /**
     * Keeps spawnPassengers to one call per train; spawn resets it for each new train.
     */
    private var arrived = false
    /**
     * Counts down milliseconds of playing frame time only, since tick returns early otherwise.
     */
    private var timer = FIRST_DELAY

    /**
     * The ticker's argument is ignored; each frame's step is read from ticker.deltaMs.
     */
    private val tickListener: (Long) -> Unit = { tick(context.stage.ticker.deltaMs) }

    /** Loads the train collection once on the stage; the trains run with the stage's frames. */
    override fun onAttached() {
        context.stage.ticker.onTick.add(tickListener)
        // On a re-attach the listener is hooked again but the collection is not reloaded; onDetach
        // unhooks the listener.
        if (this::assets.isInitialized) return
        assets = TrainAssetsLoadTask(landscape)
        assets.start()
    }

    override fun onDetach() {
        context.stage.ticker.onTick.remove(tickListener)
    }

    override fun onDispose() {
        if (this::assets.isInitialized && assets.isRunning) assets.cancel()
    }

    private fun tick(dt: Long) {
        if (!isPlaying() || !assets.isSuccess) return
        val current = train
        if (current == null) {
            timer -= dt
            if (timer <= 0) spawn()
            return
        }
        if (current.isDisposed) {
            train = null
            // The next wait is 40000 plus a random part below 40000, so about 40 to 80 seconds.
            timer = MIN_DELAY + RandomGenerator.instance.nextInt((MAX_DELAY - MIN_DELAY).toInt())
        } else if (!arrived && current.state == 3) {
            arrived = true
            (parent as? WheelLandscape)?.spawnPassengers(current)
        }
    }

    private fun spawn() {
        val view = landscapeView
        val factory = assets.getArmatureFactory()
        val train = Train(view, "passenger")
        train.projector = null
        train.reflectZ()
        train.setLocomotive(Locomotive(train, view, factory.create("locomotive")).also { it.length = widthOf(it.content) })
        val vans = RandomGenerator.instance.nextIntInRange(minVans, maxVans)
        for (i in 0 until vans) {
            val van = object : Van(train, view, factory.create("van")) {}
            van.length = widthOf(van.content)
            train.addVan(van)
        }
        train.fill = RandomGenerator.instance.nextFloat()
        train.direction = if (RandomGenerator.instance.nextFloat() < 0.5f) 1 else 2
        // Direction 1 starts at the right edge (x = landscapeWidth) and direction 2 at x = 0.
        train.x = if (train.direction == 1) view.landscapeWidth.toFloat() else 0f
        // With a landscapeVectorScale of 2 this gives 0.6, and the train starts already at that
        // speed.
        train.cruiseSpeed = 0.3f * train.landscapeVectorScale
        train.vx = train.cruiseSpeed
        train.setTargetX(stopX)
        line.getContainer().addChild(train)
        train.start()
        arrived = false
        this.train = train
    }

    /**
     * Used as a car's length: the width of its art's bounding box.
     */
    private fun widthOf(dob: DisplayObject): Float = DisplayUtil.getBoundingBox(dob).width

    companion object {
        private const val FIRST_DELAY = 5000L
        private const val MIN_DELAY = 40000L
        private const val MAX_DELAY = 80000L
    }
}
