/*
 * Shows a sea creature that leaps out of the water. The init block builds a clipped sprite and
 * gives it a random facing, depth and jump height, and doAdded attaches the reflection, three
 * splash emitters and a light-change listener. startJump runs JumpScript, whose doTick moves the
 * sprite along a parabola, feeds its screen point into the water's touch ripples, and fires
 * splashes and a panned, depth-scaled sound on landing. doAdded must run before a jump because the
 * splash fields are first set there, and doStageRemoved detaches the listener and reflection.
 */
package app.effects

import landscapecontext.FrameDelta
import math.Range
import core.Platform
import egghunt.EggActor
import geom.Vector2
import kotlin.math.abs
import kotlin.math.atan
import landscape3.LandscapeReflection
import math.MathUtils
import random.RandomGenerator
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.gl.actor.Actor2dScript
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.Rect2
import rs.lib.mp.pixi.RsEvent
import rs.lib.mp.pixi.Sprite2
import util.RandomUtils
import water.WaterLayer
import yo.lib.mp.gl.landscape.actor.LandscapeActor

open class OceanAnimal(val oceanLife: OceanLifePart, name: String, val info: OceanAnimal.Companion.AnimalInfo) : LandscapeActor(oceanLife.getModelChecked(), DisplayContainer()) {
    /**
     * Progress f counts quarter-durations, so the sprite rises and falls over f from 0 to 1 and
     * the script ends once f passes 2.5; with info.duration 2 and durationScale 1, f reaches 1 at
     * elapsed 0.5 and the script ends after 1.25.
     */
    class JumpScript(private val animal: OceanAnimal): Actor2dScript(animal) {

        private var startTime = 0L

        private var rotation = 0f
        /**
         * Stays -1 until onStart allocates a touch slot; that one slot is used by every addTouch
         * and released in onStop.
         */
        private var waterIndex = -1
        private var elapsed = 0f
        private val ocean = animal.oceanLife.water
        private val renderer = ocean.touchRipples
        /**
         * Limits the landing splash and sound to one per jump.
         */
        private var landed: Boolean = false
        private var durationScale = 1f
        private var softSound = "ocean/splash2.ogg"
        private var loudSound = "ocean/splash1.ogg"

        override fun onStop() {
            super.onStop()
            renderer.releaseTouch(waterIndex)
        }

        override fun onStart() {
            this.animal.sprite.setRotation(rotation)
            // Twice the sprite height puts it below y = 0, so the clip hides it until the first
            // tick moves it.
            this.animal.sprite.setY(this.animal.sprite.height * 2)
            startTime = Platform.now()
            waterIndex = renderer.allocateTouch()
            // With a negative jumpWidth, interpolating from abs(jumpWidth) to jumpWidth by
            // jumpFactor can yield a negative scale; its size is taken, so the jump runs forward.
            durationScale = abs(MathUtils.interpolate(abs(this.animal.info.jumpWidth), this.animal.info.jumpWidth, this.animal.jumpFactor)) * 2
        }

        override fun doTick(dt: Long) {
            elapsed += dt * 0.001f
            animal.splash0.setTime(elapsed)
            animal.splash1.setTime(elapsed)
            animal.splash2.setTime(elapsed)

            // Time and particle state still advance when the script is not running, but drawing is
            // skipped.
            if (isRunning) {
                val stage = checkNotNull(animal.stage)
                val renderer = stage.renderer
                animal.splash0.render(renderer, renderer.viewMatrix)
                animal.splash1.render(renderer, renderer.viewMatrix)
                animal.splash2.render(renderer, renderer.viewMatrix)
            }

            val duration = (animal.info.duration * durationScale).toFloat()
            val f = elapsed / (duration * 0.25f)

            // ddf0 tracks the arc's slope, so the arctangent below tilts the sprite along its
            // path; with jumpWidth 1, jumpFactor 1 and angularDamping 1, rotation is atan(-2) at f
            // 0, zero at the apex f 0.5 and atan(2) at f 1.
            val scale = 1f / (animal.info.jumpWidth * animal.info.jumpWidth)
            val f2 = f * 2f - 1f
            val df2 = f2 * 2f
            val ddf0 = scale * df2 * animal.jumpFactor
            // f2 runs from -1 to 1 as f goes from 0 to 1, so y is 0 at both ends and minus height
            // times jumpFactor at the apex.
            var y = (f2 * f2 - 1) * animal.sprite.height * animal.jumpFactor
            animal.sprite.setY(y)
            animal.sprite.setY(animal.sprite.getY() + animal.sprite.height * animal.info.yBias)
            // x grows linearly with f, and the sign of jumpWidth sets the direction of travel.
            animal.sprite.setX(animal.sprite.width * f * animal.info.jumpWidth)

            animal.sprite.setRotation(atan(ddf0 * animal.info.angularDamping).toFloat() + animal.extraScale)
            // worldX is moved by the sprite offset only while the ripple point is taken and
            // restored afterwards, so the actor's own position does not drift between ticks.
            val x = actor.worldX
            actor.worldX = actor.worldX + animal.sprite.getX() * actor.directionSign

            val p = Vector2(actor.screenX, actor.screenY)
            // Divides by landscapeWidth and height2 to give the ripple renderer a point in view
            // fractions.
            p.data[0] = p.data[0] / ocean.landscapeView.landscapeWidth
            p.data[1] = p.data[1] / ocean.landscapeView.height2
            renderer.addTouch(ocean, p, waterIndex)
            actor.worldX = x
            // Landing needs f past 0.65 and a liquid surface, so frozen water gets no landing
            // splash or sound.
            if (!this.landed && f > 0.65f && ocean.surfaceType == WaterLayer.SurfaceType.LIQUID) {
                animal.splash1.start()
                this.landed = true
                val soundPlayer = checkNotNull(animal.context.soundManager)
                val big = animal.info.length > 10
                val soundUrl = if (big) loudSound else softSound
                // Maps screenX from 0 to landscapeWidth onto -1 to 1, so the centre gives 0.
                val panning = actor.screenX / animal.landscapeView.landscapeWidth * 2 - 1
                // At worldZ 250 depthFactor is 0.5, so a big animal plays at 0.25 times 0.5 times
                // 0.7, which is 0.0875.
                val depthFactor = 1 - animal.worldZ / 500
                val volume = depthFactor * depthFactor * 0.5f * (if (big) 0.7f else 0.4f)
                soundPlayer.play(soundUrl, volume, panning, 1)
            }
            // No flag guards this splash: it starts again whenever it is not alive while f stays
            // past 0.95.
            if (!animal.splash2.isAlive && f > 0.95f) {
                animal.splash2.start()
            }
            if (f > 2.5f) {
                finish()
                actor.exited()
            }
        }
    }

    companion object {
        /**
         * Tuning read by init, doAdded and JumpScript; the sign of jumpWidth also aims splash0,
         * and length sets both size and sound choice.
         */
        data class AnimalInfo(
            val delay: Float,
            val zRange: Range,
            val length: Int,
            val duration: Float,
            val angularDamping: Float,
            val jumpWidth: Float,
            val jumpHeightRange: Range,
            val yBias: Float,
            val splashDistance: Float
        )
    }

    /**
     * The as cast throws if the landscape is not an OceanLandscape.
     */
    private val oceanReflection: LandscapeReflection get() = (this.oceanLife.landscape as OceanLandscape).reflection
    private val clipContainer: DisplayContainer = DisplayContainer()
    private val sprite: Sprite2
    /**
     * Added to the jump rotation on each tick.
     */
    protected var extraScale: Float = 0f
        private set
    lateinit var reflection: LandscapeReflection.Reflection
    private lateinit var splash0: SplashParticles
    private lateinit var splash1: SplashParticles
    /**
     * Scales jump height and tilt and blends the duration in JumpScript.onStart.
     */
    var jumpFactor = 1f
    private lateinit var splash2: SplashParticles

    init {
        isZOrderUpdateEnabled = true
        worldY = 0f
        // Direction 1 or 2 with equal odds.
        direction = if (RandomGenerator.nextFloat() < 0.5f) 1 else 2
        worldZ = RandomUtils.randomInRange(this.info.zRange)
        this.jumpFactor = RandomUtils.randomInRange(this.info.jumpHeightRange)
        sprite = checkNotNull(oceanLife.spriteTree.createByKey(name)) as Sprite2

        clipContainer.addChild(sprite)
        container.addChild(clipContainer)

        // show only what is above y = 0
        val exaggerate = 8f
        // Horizontally the clip spans eight sprite widths either side, leaving room for the
        // sprite's x travel during a jump.
        clipContainer.clipRect = (
            Rect2(
                -sprite.width * exaggerate,
                -sprite.height * exaggerate,
                sprite.width * 2 * exaggerate,
                sprite.height * exaggerate
            )
        )

        val extent = Vector2()
        DisplayUtil.measureExtent(this.content, extent)
        // Sizes the content to 15 units per length unit of measured width; width 200 and length 8
        // give 10/200*8*1.5 = 0.6.
        scale = 10f / extent.data[0] * this.info.length * 1.5000001f
    }

    override fun doAdded() {
        super.doAdded()
        applyLightColorTransform()
        context.onChange.add(this::onLandscapeContextChange)
        reflection = LandscapeReflection.Reflection(clipContainer)
        reflection.alpha = 0.4f
        oceanReflection.addReflection(reflection)
        splash0 = SplashParticles(this)
        splash1 = SplashParticles(this)
        splash2 = SplashParticles(this)
        addChild(splash0)
        addChild(splash1)
        addChild(splash2)
        splash0.setSize(0.7f)
        splash1.setSize(1f)
        splash2.setSize(0.7f)
        splash2.particles.setGravity(1.5f)
        splash2.setRate(1.9f)

        // splash0 tilts 45 degrees toward the travel side, set by the sign of jumpWidth.
        splash0.particles.setAngle(Math.signum(info.jumpWidth) * 45f, 30f)
        splash1.particles.setAngle(0f, 70f)
        splash2.particles.setAngle(0f, 20f)
        splash1.particles.setSpeed(0.75f)
        splash0.particles.setSpeed(splash1.particles.getSpeed() * 0.5f)
        splash2.particles.setSpeed(splash1.particles.getSpeed() * 0.5f)
        // Divides out the actor scale so splashDistance is measured in unscaled sprite widths.
        val extent = sprite.width / getScale()
        splash1.setX(extent * info.splashDistance)
        splash2.setX(splash1.getX())
        // splash0 starts as soon as the animal is added, before any jump.
        splash0.start()

    }

    override fun doStageRemoved() {
        // The listener is removed first and the reflection after super, reversing the order used
        // in doAdded.
        context.onChange.remove(this::onLandscapeContextChange)
        super.doStageRemoved()
        oceanReflection.removeReflection(reflection)
    }

    private fun onLandscapeContextChange(event: DeltaEvent?) {
        // checkNotNull throws on a null event; only all or light deltas recolour.
        val delta = checkNotNull(event).delta as FrameDelta
        if (delta.all || delta.light) {
            applyLightColorTransform()
        }
    }

    private fun applyLightColorTransform() {
        val cf = content.requestColorTransform()
        // The transform depends on worldZ, so it must be recomputed whenever depth changes.
        context.computeColorTransform(cf, this.worldZ)
        content.applyColorTransform()
    }

    fun startJump() {
        runScript(JumpScript(this))
    }

    open fun updateScreenPosition() {
        // Chooses a random x across the stage width and converts it into the oceanLife container's
        // space; the y result is ignored.
        val p = Vector2(context.stage.width * RandomGenerator.nextFloat(), 0f)
        screenX = this.oceanLife.getContainer().globalToLocal(p, p).data[0]
    }

    fun placeInWater(startX: Float, z: Float, scale: Float) {
        // With landscapeWidth 1000 and scale 0.2, screenX gets randomBetween(-200, 200) times 0.5;
        // a zRange of 100 to 300 gives zDelta 20 around z.
        val screenScale = landscapeView.landscapeWidth * scale
        val zDelta = (this.info.zRange.max - this.info.zRange.min) * scale * 0.5f
        worldZ = z + RandomUtils.randomBetween(-zDelta, zDelta)
        screenX = startX + RandomUtils.randomBetween(-screenScale, screenScale)*0.5f
        autoSizeAndHitArea()
    }

    override fun doTap(e: RsEvent) {
    }
}
