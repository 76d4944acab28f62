/*
 * Mounts a bike graphic on a man and keeps its speed, wheel spin and lights in step. attachToMan
 * inserts mc into the man's skeleton, moves the lamp into the man's own coordinates and adds a
 * headlight when a town is present. It then registers tap, light-change and dispose listeners.
 * Taps cycle the speed through applySpeed, which also sets the animation time scale and the
 * rotationSpeed that BikeBehavior reads.
 */
package app.bike

import geom.Vector2
import kotlin.math.PI
import landscape3.LandscapeView
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.gl.actor.ActorEvent
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.RsEvent
import rs.lib.mp.pixi.TextureBinding
import util.NameHashes
import yo.lib.mp.gl.landscape.context.LandscapeContextDelta
import town.Man
import yo.nativeland.shared.town.man.ManBody
import yo.nativeland.shared.town.man.SmallMan

class BikeController(private val spriteTree: TextureBinding, private val town: LandscapeView?, private val man: Man, val mc: DisplayContainer) {
    private var headLight: DisplayObject? = null
    private val lamp = mc.getChildByName("lamp")
    private var tapCount = 0
    private var scaleFactor = 1f
    @JvmField
    var rotationSpeed = 1f

    /**
     * Unregisters all three listeners when the man is disposed, including this listener itself.
     */
    private val disposeListener = object : ObjectEventListener<ActorEvent> {
        override fun onEvent(value: ActorEvent) {
            man.onTap.removeListener(tapListener)
            man.onDisposed.removeListener(this)
            town?.getLandscapeContext()?.onChange?.removeListener(contextDeltaListener)
        }
    }

    private val contextDeltaListener = object : ObjectEventListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent) {
            val delta = value.delta as LandscapeContextDelta
            // Only full or light changes affect the lights.
            if (delta.all || delta.light) {
                updateLights()
            }
        }
    }

    private val tapListener = object : ObjectEventListener<RsEvent> {
        override fun onEvent(value: RsEvent) {
            // Two taps halve the speed twice, the third one restores it
            val maxSpeed = if (tapCount % 3 == 0) man.getSpeed() / 2 else 0f
            val minSpeed = if (tapCount % 3 == 1) man.getSpeed() / 2 else maxSpeed
            val bossSpeed = if (tapCount % 3 == 2) man.getSpeed() * 4 else minSpeed
            applySpeed(bossSpeed)
            tapCount++
        }
    }

    fun attachToMan() {
        if (man is SmallMan) {
            scaleFactor = 0.95f
            mc.scaleX = 0.7214391f
            mc.scaleY = 0.7214391f
        }
        val manBody = man.getBody() as ManBody
        manBody.setSkinName("Bike")
        manBody.setAnimationName("default")
        mc.x = 0f
        mc.y = 0f

        val skeleton = manBody.skeleton
        val rightLeg = skeleton.findSlot("LegRight").getDisplayObject() as DisplayObject
        val container = skeleton.getContainer()
        val rightLegIndex = container.children.indexOf(rightLeg)
        // mc goes directly after the right leg in the container's child list.
        container.addChildAt(mc, rightLegIndex + 1)

        val lamp = mc.getChildByName("lamp")
        val point = Vector2(lamp.x, lamp.y)
        // Going through global coordinates keeps the lamp's position when it is reparented from mc
        // to man.
        var globalPos = mc.localToGlobal(point, point)
        globalPos = man.globalToLocal(globalPos, globalPos)
        lamp.x = globalPos.getValues()[0]
        lamp.y = globalPos.getValues()[1]

        man.addChild(lamp)

        if (town != null) {
            // The headlight point is fixed in mc's local space and scaled by vectorScale, then
            // mapped into the man's space.
            point.getValues()[0] = man.vectorScale * -47.5f
            point.getValues()[1] = man.vectorScale * -82f
            globalPos = mc.localToGlobal(point, point)
            val carPos = man.globalToLocal(globalPos, globalPos)
            val headLight = spriteTree.createSprite("HeadLight")
            headLight.setScaleX(man.vectorScale)
            headLight.setScaleY(man.vectorScale)
            headLight.setX(carPos.getValues()[0])
            headLight.setY(carPos.getValues()[1])
            headLight.setName("head_light")
            headLight.setAlpha(0.7f)
            man.addChild(headLight)
            this.headLight = headLight
        }
        updateLights()
        // Two bell sound names, built for 1 and 2.
        man.soundNames = (1..2).map { "bike_bell-" + NameHashes.format(it) }.toTypedArray()
        this.town?.getLandscapeContext()?.onChange?.addListener(this.contextDeltaListener)
        man.onDisposed.addListener(this.disposeListener)
        man.onTap.addListener(this.tapListener)
    }

    fun applySpeed(value: Float) {
        man.setSpeed(value)
        val figureRunVelocity = 1f / man.getScale()
        val velocityScale = figureRunVelocity / man.vectorScale
        // With value 2 and scale, vectorScale, mc.scaleX and scaleFactor all 1, this gives a time
        // scale of 7.62 and a rotationSpeed of -2 * PI / 180, about -0.035.
        man.getBody().getSkeleton().getAnimation().setTimeScale(3.81f * value * velocityScale)
        rotationSpeed = (-value * 1f * velocityScale / mc.scaleX * scaleFactor * PI / 180f).toFloat()
        man.updateMotion()
    }

    protected fun updateLights() {
        val town = town ?: return
        // World depth in meters, used to pick the color transform.
        val t = man.worldZ / town.getCamera().pixelsPerMeter
        val h = town.getLandscapeContext().lightState
        val headLight = headLight
        if (headLight != null) {
            // The headlight shows only in the dark; the lamp gets the light colors in the dark and
            // the ground colors otherwise.
            headLight.isVisible = h.isDark()
            val colorTransform = headLight.requestColorTransform()
            town.getLandscapeContext().computeColorTransform(colorTransform, t, "light")
            headLight.applyColorTransform()
        }
        val colorTransform = lamp.requestColorTransform()
        town.getLandscapeContext().computeColorTransform(colorTransform, t, if (h.isDark()) "light" else "ground")
        lamp.applyColorTransform()
    }

}
