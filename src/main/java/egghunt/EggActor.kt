package egghunt

import color.ColorTransforms
import landscape2.LandscapeStage
import landscape3.LandscapeView
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.RsEvent
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import yo.lib.mp.model.landscape.eggHunt.Egg

/**
 * An Easter egg hidden in a landscape, drawn from the common sprite tree. It shows while [egg] is
 * still missing; a tap finds it.
 */
open class EggActor(val egg: Egg, landscapeView: LandscapeView) : LandscapeActor(
    landscapeView,
    checkNotNull(LandscapeStage.getInstance().textureRepo.landscapeShareTask.spriteTree).getRequired("Egg")
) {
    private val lightTransform = ColorTransforms.create()

    /**
     * A found egg stays out of sight, whatever shows it again (the ocean's egg rises anew after
     * each dive).
     */
    override var isVisible: Boolean
        get() = super.isVisible
        set(value) {
            super.isVisible = value && !egg.isFound
        }

    /**
     * A hunt played again hides the eggs anew: a found egg shows again.
     */
    private val eggListener = ObjectEventListener<Any?> {
        if (it === egg && !egg.isFound) isVisible = true
    }

    init {
        isVisible = !egg.isFound
        isInteractive = true
        autoSizeAndHitArea()
    }

    /**
     * Puts the egg at [x], [y] of [container]'s space, where its parent lies.
     */
    fun placeOn(container: DisplayContainer, x: Float, y: Float) {
        setDobX(x)
        setDobY(y)
    }

    /**
     * Sets how far the egg is, which gives it the landscape light of that distance.
     */
    @JvmName("placeAtDistanceMeters")
    fun setDistanceMeters(value: Float) {
        // A new depth reprojects the world position: the one the egg was placed at is kept.
        val x = screenX
        val y = screenY
        worldZ = value
        screenX = x
        screenY = y
        context.computeColorTransform(lightTransform, value)
        content.colorTransform = lightTransform
    }

    override fun doStageAdded() {
        super.doStageAdded()
        context.eggHuntModel.onChange.add(eggListener)
    }

    override fun doStageRemoved() {
        context.eggHuntModel.onChange.remove(eggListener)
        super.doStageRemoved()
    }

    override fun doTap(e: RsEvent) {
        egg.isFound = true
        isVisible = false
    }
}
