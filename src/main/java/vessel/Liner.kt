/*
 * Animates a large ship that meets an iceberg, breaks in two and sinks. The constructor finds the
 * front and back hull sprites and their window-light sprites in the symbol, and updateLight tints
 * both halves. SinkScript drives the motion each tick: it moves the ship until it comes within
 * reach of iceberg, then triggers both collision states and starts the sink sound. After that it
 * animates the sinking until the timeline ends. The sound's playback position, when there is one,
 * is the clock for the sinking timeline.
 */
package vessel

import geom.Vector2 as Point2
import kotlin.math.cos
import kotlin.math.sin
import app.effects.OceanLandscape
import app.effects.OceanLifePart as OceanLife
import rs.lib.mp.pixi.DisplayContainer as DisplayObjectContainer
import rs.lib.mp.pixi.Sprite
import sound.SoundStream
import sound.SoundStreamFactory
import time.TimeUtils as Clock
import util.MathUtil
import util.NameHashes as NameHash

class Liner(
    life: OceanLife,
    symbolName: String,
    info: Vessel.Spec.Info
) : Ship(life, symbolName, info) {

    /**
     * Must be assigned before the script's first tick, since doTick reads it without a check.
     */
    lateinit var iceberg: Vessel

    // Front and back hull halves
    private val bodies: Array<Sprite>

    // Window lights of the front and back halves
    private var lights: Array<Sprite>

    /**
     * Each child lookup compares name hashes, and checkNotNull throws IllegalStateException if the
     * symbol lacks "front", "back", or a "body" or "light" child in either half; index 0 is always
     * the front half and 1 the back half.
     */
    init {
        val container = content as DisplayObjectContainer
        val frontHash = NameHash.of("front")
        val front = checkNotNull(container.children.firstOrNull { it.nameHash == frontHash }) as DisplayObjectContainer
        val backHash = NameHash.of("back")
        val back = checkNotNull(container.children.firstOrNull { it.nameHash == backHash }) as DisplayObjectContainer
        val frontBodyHash = NameHash.of("body")
        val frontBody = checkNotNull(front.children.firstOrNull { it.nameHash == frontBodyHash }) as Sprite
        val backBodyHash = NameHash.of("body")
        val backBody = checkNotNull(back.children.firstOrNull { it.nameHash == backBodyHash }) as Sprite
        bodies = arrayOf(frontBody, backBody)
        val frontLightHash = NameHash.of("light")
        val frontLight = checkNotNull(front.children.firstOrNull { it.nameHash == frontLightHash }) as Sprite
        val backLightHash = NameHash.of("light")
        val backLight = checkNotNull(back.children.firstOrNull { it.nameHash == backLightHash }) as Sprite
        lights = arrayOf(frontLight, backLight)
        // The reported width is widened by 1.9, which also widens the collision distance tested in
        // doTick.
        width = width * 1.9f
    }

    override fun updateLight() {
        for (i in 0 until 2) {
            context.applyAirColor(bodies[i].requestColorTransform(), worldZ)
            bodies[i].applyColorTransform()
            // Lights show only in the dark; animateSinking overrides this while sinking.
            lights[i].isVisible = context.light.isDark()
        }
    }

    override fun createScript(): Vessel.Script {
        return SinkScript(this)
    }

    /**
     * Only the back half (index 1) gets its own motion; the front half moves solely with the whole
     * content's rise and tilt.
     */
    class SinkScript(vessel: Liner) : Vessel.Script(vessel) {
        private lateinit var backInitPos: Point2
        private lateinit var backLightsInitPos: Point2
        private var sound: SoundStream? = null
        private val liner: Liner = vessel

        /**
         * Maps elapsed seconds onto a 20-second timeline: 10 s gives progress 0.5, and the script
         * finishes once progress passes 1.1, that is after 22 s.
         */
        override fun animateSinking(time: Long, scale: Float) {
            val playing = sound
            // Keep the animation in sync with the sound while it plays
            val elapsed = if (playing != null && playing.isPlaying()) {
                // Sound position 10 gives 10.2 s of elapsed time; without a playing stream,
                // elapsed falls back to milliseconds since the hit times 0.001.
                checkNotNull(sound).getPosition() * 1.01f + 0.1f
            } else {
                (time - liner.getHitTime()) * 0.001f
            }
            val amplitude = 0.5f * scale
            val progress = elapsed / 20f
            if (progress > 1.1f) {
                finish()
                return
            }
            val tiltStep = MathUtil.smoothStep(0.1139f, 0.62862f, progress)
            val tiltCurve = MathUtil.bezier(Point2(0.26f, 0.01f), Point2(0.49f, 0.28f), tiltStep)
            val rise = 0.33f * tiltCurve
            // Converts degrees to radians: a tilt of up to 7 degrees from the bezier, plus up to
            // 60 degrees added later in the timeline.
            val angle = tiltCurve * 7f * 0.017453292f + MathUtil.smoothStep(0.502896f, 0.937054f, progress) * 60f * 0.017453292f
            val breakStep = MathUtil.smoothStep(0.67467886f, 0.8902013f, progress)
            val breakCurve = MathUtil.bezier(Point2(0.82f, -0.05f), Point2(0.6f, 1.45f), breakStep)
            val backRise = -rise * breakCurve
            // The back half moves against the front's rise and tilt, scaled by breakCurve, so it
            // visibly breaks off.
            val backAngle = -angle * breakCurve
            val flickerStep = MathUtil.smoothStep(0.6840494f, 0.84334856f, progress)
            // Lights flicker and then go out
            val lightsOn = sin(337f * progress) * cos(310f * progress) * sin(270f * progress) +
                (flickerStep * 2f - 1f) < 0f && liner.context.light.isDark()
            liner.lights[0].isVisible = lightsOn
            liner.lights[1].isVisible = lightsOn
            val sinkStep = MathUtil.progress(progress, 0.84334856f, 1f)
            val sinkSq = sinkStep * sinkStep
            val sinkAngle = sinkSq * 45f * 0.017453292f
            val backRotation = backAngle + sinkAngle
            // Scales the cruising speed by a smoothStep whose edges run from 0.115 down to 0.
            liner.vx = liner.getSpeed() * MathUtil.smoothStep(0.11498297f, 0f, progress)
            // Combines the break rise with a drop that grows cubically with sinkStep, rotated
            // against the sink angle given in degrees.
            val offset = Point2(0f, backRise * amplitude)
                .add(Point2(0f, (sinkSq * sinkStep + sinkStep * 0.2f) * 2f * amplitude).rotate(-(sinkAngle * 57.29578f)))
            val degrees = 57.29578f * backRotation
            val backPos = backInitPos.add(offset).rotate(degrees)
            liner.bodies[1].x = backPos.coords()[0]
            liner.bodies[1].y = backPos.coords()[1]
            liner.bodies[1].rotation = backRotation
            // The back lights get the same offset and rotation so they stay on the back hull.
            val lightsPos = backLightsInitPos.add(offset).rotate(degrees)
            liner.lights[1].x = lightsPos.coords()[0]
            liner.lights[1].y = lightsPos.coords()[1]
            liner.lights[1].rotation = backRotation
            // The whole ship, both halves, rises and tilts around the base height.
            liner.content.y = getBaseY() + rise * amplitude
            liner.content.rotation = angle
        }

        override fun doFinish() {
            super.doFinish()
            // Clearing the stream makes any later elapsed time use the clock instead.
            sound?.dispose()
            sound = null
        }

        override fun doStart() {
            super.doStart()
            // Records the back half's resting positions before any sinking frame moves them;
            // animateSinking adds its offsets to these.
            backInitPos = Point2(liner.bodies[1].x, liner.bodies[1].y)
            backLightsInitPos = Point2(liner.lights[1].x, liner.lights[1].y)
            val landscape = liner.getHost().getLandscape() as OceanLandscape
            val path = landscape.getSinkSoundFile()?.getPath()
            if (path != null) {
                // Ships deeper than 760 in world z play quieter.
                val volume = if (liner.worldZ > 760f) 0.2f else 0.5f
                val landscapeContext = checkNotNull(liner.landscapeView.findContext())
                val soundManager = checkNotNull(landscapeContext.soundManager)
                val stream = SoundStreamFactory.create(soundManager, path)
                // The stream is only loaded here; doTick starts it at the moment of collision.
                stream.setLoop(false)
                stream.setVolume(volume)
                stream.load()
                sound = stream
            }
        }

        override fun doTick(delta: Long) {
            val time = Clock.now()
            val scale = actor.height / actor.scale
            updateMotion(delta, time, scale)
            if (liner.isSinking()) {
                animateSinking(time, scale)
            } else if ((liner.iceberg.worldX - actor.worldX) * actor.directionSign < actor.width * 0.54f) {
                // Collision with the iceberg
                liner.setState(1)
                liner.iceberg.setState(1)
                // The iceberg is knocked back at 30% of its speed in the reverse direction.
                liner.iceberg.vx = liner.iceberg.vx * -0.3f
                liner.iceberg.setSpeed(liner.iceberg.getSpeed() * -0.3f)
                sound?.setPlaying(true)
            }
        }
    }
}
