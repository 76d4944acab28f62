/*
 * Shows a pumpkin as a day sprite plus a night container whose body and inner glow flicker, and
 * answers taps. Context light changes, stage attachment and night taps all go through
 * updateColors, which tints the graphics and shows the night container only at night with the
 * light on. tick animates the flicker only while that container is visible. Day taps instead play
 * a random sound panned by the actor's position.
 */
package app.pumpkin

import color.ColorTransforms
import app.services.CrashlyticsFacade
import core.DebugFlags
import build.BuildFlags
import geom.Vector2
import util.NameHashes
import ui.widgets.TapListener
import yo.lib.mp.gl.landscape.context.LandscapeContextDelta
import landscape3.LandscapePart
import landscape3.LandscapeView
import rs.lib.mp.event.Event
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.Rect2
import rs.lib.mp.pixi.RsEvent
import rs.lib.mp.pixi.Sprite2
import landscape2.LandscapeStage
import util.RandomUtils
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import kotlin.math.abs
import kotlin.math.min
import kotlin.random.Random

class PumpkinActor(landscapeView: LandscapeView) : LandscapeActor(landscapeView, DisplayContainer()) {
    /**
     * Position within the current flicker cycle; tick adds flickerSpeed times deltaTime and
     * restarts it at 0 once it passes flickerPeriod.
     */
    private var flickerTime: Float = 0f
    private val soundNames = arrayOf(
        "dog-05",
        "dog-06",
        "dog-08",
        "dog-10",
    )

    private var lightEnabled: Boolean = true
    private var flickerPeriod: Float = 1f
    private var flickerSpeed: Float = .001f

    private val bodyColor = ColorTransforms.create()
    private val glowColor = ColorTransforms.create()
    
    private val eventLink = TapListener()

    private val handleTap = object : TapListener.Handler2 {
        override fun handle(e: RsEvent) {
            onTap()
        }
    }

    private val handleContextChange = object : ObjectEventListener<Event> {
        override fun onEvent(value: Event) {
            if (isDisposed) return
            val deltas = (value.data as LandscapeContextDelta)
            // Only a full update or a light change retints; other context deltas are ignored.
            if (deltas.fullUpdate || deltas.lightChanged) {
                updateColors()
            }
        }
    }

    private val daySprite: DisplayObject
    private val nightContainer: DisplayContainer
    private val bodyPart: DisplayObject
    private val innerGlowPart: DisplayObject

    init {
        name = "pumpkin"
        isInteractive = true
        val textureBinding = LandscapeStage.getInstance().textureRepo.landscapeShareTask.spriteTree ?: error("Required value was null.")
        daySprite = textureBinding.getRequired("PumpkinDay") as Sprite2
        daySprite.name = "day"
        container.addChild(daySprite)
        nightContainer = textureBinding.getRequired("PumpkinNight") as DisplayContainer
        nightContainer.name = "night"
        container.addChild(nightContainer)
        val bodyHash = NameHashes.hash("body")
        // If no child has this name, firstOrNull returns null and the non-null cast throws, so the
        // night graphic must contain parts with these names.
        bodyPart = nightContainer.children.firstOrNull { it.nameHash == bodyHash } as DisplayObject
        val glowHash = NameHashes.hash("innerGlow")
        innerGlowPart = nightContainer.children.firstOrNull { it.nameHash == glowHash } as DisplayObject

        val size = Vector2()
        DisplayUtil.measureExtent(container, size)
        width = size.values[0]
        height = size.values[1]

        // Create rect for hittests
        val hitScale = BuildFlags.dpScale() * 30f
        size.values[0] = size.values[0].coerceAtLeast(hitScale)
        size.values[1] = size.values[1].coerceAtLeast(hitScale)
        hitRect = Rect2(-size.values[0] / 2, -size.values[1] / 2, size.values[0], size.values[1])

        eventLink.attach(this, handleTap)
        // Paired with the removal in doDispose.
        landscapeView.context2.onChange.add(handleContextChange)
    }

    private fun onTap() {
        if (landscapeView.context2.momentModel.isNight()) {
            lightEnabled = !lightEnabled
            updateColors()
            playSound("light_switch_1")
        } else {
            val soundName = RandomUtils.randomItem(soundNames)
            playSound(soundName)
        }
    }

    private fun playSound(soundName: String) {
        val contextando = landscapeView.context2
        val context = contextando.soundManager ?: return
        // Pan the sound by the actor's horizontal position in the landscape
        val wc = localToGlobal(Vector2(0f, 0f))
        val normalizedX = landscapeView.getContainer().globalToLocal(wc).values[0] / landscapeView.landscapeWidth
        // Maps the actor's x across the landscape width to a pan from -1 to 1; for example, x at a
        // quarter of the width gives normalizedX 0.25 and pan -0.5.
        val pan = 2 * normalizedX - 1
        context.play("core/$soundName", .1f, pan, 0)
    }

    private fun updateColors() {
        // A disposed landscape throws only in debug builds; otherwise the update is skipped.
        if ((landscapeView as LandscapePart).isDisposed) {
            if (DebugFlags.isDebug) {
                throw RuntimeException("Landscape is already disposed, landscape=${landscapeView.landscape}")
            }
            return
        }
        val context = landscapeView.context2
        val nightLightVisible = context.momentModel.isNight() && this.lightEnabled
        var distance = distanceMeters
        // Falls back to worldZ over the projector's pixels per meter. If that is still NaN, or
        // there is no projector, it logs the problem and uses 1000.
        if (distance.isNaN()) {
            if (landscapeView.hasProjector()) {
                val projector = landscapeView.projector
                distance = worldZ / projector.pixelsPerMeter
            }
            if (distance.isNaN()) {
                CrashlyticsFacade.log(IllegalStateException("distance is NaN"))
                distance = 1000f
            }
        }
        context.updateColorTransform(bodyColor, distance, null)

        context.updateColorTransform(glowColor, distance, "light")
        daySprite.colorTransform = this.bodyColor
        nightContainer.isVisible = nightLightVisible
        if (nightLightVisible) {
            nightContainer.colorTransform = glowColor
        }
    }

    override fun doDispose() {
        landscapeView.context2.onChange.remove(handleContextChange)
        eventLink.detach()
        super.doDispose()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        // Colors are first computed once the actor is on the stage; later updates come from
        // context changes and taps.
        updateColors()
    }

    override fun tick(deltaTime: Long) {
        super.tick(deltaTime)
        val visible = nightContainer.isVisible
        if (!visible) return
        this.flickerTime += flickerSpeed * deltaTime
        if (flickerTime > flickerPeriod) {
            this.flickerTime = 0f
            val randomSource = Random.Default
            // Starts a new cycle with a period in [0.7, 1.0] and a speed in [0.00005, 0.00045) per
            // deltaTime unit.
            this.flickerPeriod = min(1.0, randomSource.nextFloat() * .8 + .7).toFloat()
            this.flickerSpeed = (0.05f + 0.4f * randomSource.nextFloat()) / 1000f
         }
         // Triangle wave: the bracket is 0 at both ends of the cycle and flickerPeriod at its
         // midpoint. With period 1 and flickerTime 0.25 it is 0.5, giving body alpha 0.3 and glow
         // alpha 0.9.
         val alpha = 0.2 + 0.2 * (flickerPeriod - abs(flickerTime - flickerPeriod / 2) *2f)
         bodyPart.alpha = min(1.0, alpha).toFloat()
         innerGlowPart.alpha = min(1.0, (flickerPeriod - abs(flickerTime - flickerPeriod / 2) *2f) * 1.8).toFloat()
    }
}
