/*
 * A walking actor that drives a tractor through the village along a route graph. doStart picks one
 * of three vehicle types, a trailer skin and a start position past one edge of the screen chosen
 * by startMode. It then queues commands, gives an initial impulse, starts a looping engine sound
 * with its volume set to zero, and dispatches "beware_road" on the village timeline. onSetup loads
 * a cistern or cart for types 1 and 2, and doTick keeps that trailer behind the tractor. doFinish
 * cancels the timeline event and disposes the trailer and the sound.
 */
package village.cart

import app.landscape2.HouseLandscape
import app.landscape2.VillageLifePart
import app.landscape2.WalkingActor
import app.tasks.Sound
import color.ColorTransforms
import events.EventBus
import geom.Vector2
import landscape.actor.SpineLandscapeActor
import core.DebugFlags
import core.Log
import math.MathUtils

class TractorActor(actor: SpineLandscapeActor, private var startMode: Int) :
    WalkingActor("tractor", actor) {
    /**
     * Assigned only in doStart, while doTick and doFinish read it, so neither may run before
     * doStart.
     */
    private lateinit var engineSound: Sound
    private var cart: SpineLandscapeActor? = null
    /**
     * 0 is a bare tractor, 1 adds a cistern, 2 adds a cart (see onSetup).
     */
    private var vehicleType = 0
    private val skins = arrayOf("default", "lights", "dirt_winter")
    private val lightSlots = arrayOf("Light_R", "light_line2", "Light_L", "light_line")
    /**
     * startMode 0 passes the last entry as command 15's data, and startMode 1 passes the first.
     */
    private val lightOffsets: Array<Int> = arrayOf(24, 22)
    private var skin = ""
    /**
     * Set in doFinish so that a trailer whose load finishes afterwards disposes itself instead of
     * being attached.
     */
    private var finished = false

    init {
        setDirectionMode(2)
        setTurnRadius(1F)
        walkAnimSpeed = 600F
        setTurnAngleStart(1F)
        setTurnAngleEnd(1F)
        setTurnDecel(1F)
        setTurnDurationValue(4F)
        setRouteGraph(villageLandscape.locationHelper.route(villageLandscape.spotIndices))
    }

    override fun getWalkAnim(): String {
        val season: String = landscapeView.context.seasonModel.seasonId
        // In winter the walk animation is the "dirt_winter" skin name. Otherwise it is "default".
        return if ("winter" == season) skins[2] else skins[0]
    }

    override fun refillCommands() {
        addCmd(5)
    }

    override fun doFinish() {
        super.doFinish()
        finished = true
        timeline.cancel("beware_road")
        val f = cart
        if (f != null && !f.isDisposed) {
            rootSprite.removeChild(f)
            f.dispose()
        }

        engineSound.dispose()
    }

    override fun doStart() {
        spine.setAlpha(1.0f)
        finished = false
        // nextInt(3) yields 0, 1 or 2.
        vehicleType = lazyRandom.nextInt(3)
        if (vehicleType == 1) {
            // startMode 1 always gets Cistern_3. startMode 0 picks randomly from the three.
            skin = (if (startMode == 1) listOf("Cistern_3") else listOf("Cistern_1", "Cistern_2", "Cistern_3")).random()
        }

        when (startMode) {
            0 -> {
                val from = Vector2(0.0f, 0.0f)
                // Five passes, each snapping worldZ to the closest route point for the current
                // position and setting screenX from the screen's left edge (0,0) in local
                // coordinates.
                for (i in 0..4) {
                    var point = Vector2(actor.worldX, actor.worldZ)
                    val actorRouteGraph = routeGraph
                    point = actorRouteGraph.closestPoint(point)
                    actor.worldZ = point.toArray()[1]
                    actor.screenX = this.rootSprite.globalToLocal(from).toArray()[0]
                }

                // Example: worldX 0 becomes -110, or -510 at night.
                actor.worldX = actor.worldX - 110.0f
                if (landscapeView.context.momentModel.isNight()) {
                    actor.worldX = actor.worldX - 400.0f
                }

                setFacing(2)
                addCmd(12, 200)
                addCmd(15, lightOffsets.last())
            }

            1 -> {
                val to: Vector2 = Vector2(landscapeView.context.renderer.width.toFloat(), 0.0f)
                // Same snapping as mode 0, but screenX comes from the screen's right edge at
                // renderer width.
                for (i in 0..4) {
                    var point: Vector2 = Vector2(actor.worldX, actor.worldZ)
                    point = routeGraph.closestPoint(point)
                    actor.worldZ = point.toArray()[1]
                    actor.screenX = rootSprite.globalToLocal(to).toArray()[0]
                }

                // The mirror of mode 0: 110 to the right, plus 400 at night.
                actor.worldX = actor.worldX + 110.0f
                if (landscapeView.context.momentModel.isNight()) {
                    actor.worldX = actor.worldX + 400.0f
                }

                setFacing(1)
                addCmd(12, -200)
                addCmd(15, lightOffsets.first())
            }

            else -> {
                // Any other startMode aborts the start before the sound or the event begins.
                throw Exception("Unknown start type: $startMode")
            }
        }

        // Horizontal impulse with magnitude walkAnimSpeedValue, signed by the facing set above,
        // applied over turnDuration.
        addImpulse(Vector2(walkAnimSpeedValue * MathUtils.directionToSign(facing), 0.0f), turnDuration)
        engineSound = playSoundByName("village_tractor_loop.ogg", true)
        engineSound.setVolume(0.0f)
        for (slot in lightSlots) {
            // All four light slots start at light level 0.
            spine.setSlotColorTransform(slot, ColorTransforms.fromLight(0.0f), true)
        }

        timeline.dispatch(EventBus.Event("beware_road", this, null, true))
        super.doStart()
        refresh()
    }

    override fun doTick(time: Long) {
        super.doTick(time)
        when (mode) {
            1, 10, 11 -> {
                // In modes 1, 10 and 11 the lights go to 0.75 at night and 0 by day. In other
                // modes they keep their last value.
                val colorTransform = ColorTransforms.fromLight(if (landscapeView.context.momentModel.isNight()) 0.75f else 0.0f)
                for (slot in lightSlots) {
                    spine.setSlotColorTransform(slot, colorTransform, true)
                }
            }
        }

        val f = cart
        if (f != null) {
            val toSign: Int = MathUtils.directionToSign(actor.direction)
            f.direction = actor.direction
            // Example: direction sign +1 and tractor worldX 500 put the trailer at 370, with z one
            // unit larger.
            f.worldX = actor.worldX - toSign * 130.0f
            f.worldY = actor.worldY
            f.worldZ = actor.worldZ + 1.0f
        }

        positionSound(engineSound)
    }

    override fun onSetup() {
        super.onSetup()
        if (vehicleType == 1) {
            val f: SpineLandscapeActor = SpineLandscapeActor(landscapeView)
            f.assetName = "tractor"
            f.folderPath = "tractor"
            f.extraFiles = arrayOf<String>("cistern.skel")
            f.animationName = "move"
            f.setScale(actor.scale)
            f.load { _, _ ->
                if (finished) {
                    f.dispose()
                    return@load
                }
                villageLandscape.actorFactory.applyCartShadows(f)
                f.spineObject.skeleton.setSkin(this.skin)
                f.spineObject.setAnimation(0, "move", true, false)
                rootSprite.addChild(f)
                cart = f
            }
        } else if (vehicleType == 2) {
            val f: SpineLandscapeActor = SpineLandscapeActor(landscapeView)
            f.assetName = "tractor"
            f.folderPath = "tractor"
            f.extraFiles = arrayOf<String>("cart.skel")
            f.animationName = "move"
            f.setScale(actor.scale)
            f.load { _, _ ->
                if (finished) {
                    f.dispose()
                    return@load
                }
                villageLandscape.actorFactory.applyCartShadows(f)
                f.spineObject.setAnimation(0, "move", true, false)
                rootSprite.addChild(f)
                cart = f
            }
        }
    }

    override fun setState2(mode: Int, data: Int) {
        if (DebugFlags.enabled && isDebug()) {
            Log.i("===" + actor.getName() + ".setState(" + modeName(mode) + ", " + data + ")")
        }

        // Modes of 1000 and above are ignored entirely. Lower modes go to the base class, then the
        // "lights" skin is applied at 1.
        if (mode < 1000) {
            super.setState2(mode, data)
            applySkin(1, skins[1])
        }
    }

    private val villageLandscape: VillageLifePart
        get() = (landscapeView.landscape as HouseLandscape).life

    private val timeline: EventBus
        get() = villageLandscape.timeline

    /** Plays the landscape's sound file [name] from where the tractor is, over and over when [loop]. */
    private fun playSoundByName(name: String, loop: Boolean): Sound {
        // The !! throws NullPointerException when the landscape has no sound file by this name.
        val sound = soundFile(name)!!
        // setLoop(-1) makes the engine loop play until the sound is disposed in doFinish.
        if (loop) sound.setLoop(-1)
        positionSound(sound)
        sound.play()
        return sound
    }

    companion object
}
