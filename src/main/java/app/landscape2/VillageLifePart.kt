package app.landscape2

import color.ColorTransforms
import events.EventBus
import landscape.actor.SpineLandscapeActor
import landscape3.LandscapePart
import landscapecontext.FrameDelta
import rs.lib.mp.gl.actor.PhysicsActor

/**
 * The living part of the village: its characters (grandpa, the horse and the rest made by
 * [actorFactory]) and the parts placed among them with [add]. Shadows and glares of the
 * characters take [seasonTint], which follows the landscape's light.
 */
class VillageLifePart(val villageLandscape: HouseLandscape, path: String) : LandscapePart(villageLandscape, path) {
    val actorFactory = VillageSceneFactory(this)

    /** The colour (0xRRGGBB) shadows and glares are drawn in under the current light. */
    var seasonTint = 0xffffff
        private set

    lateinit var grandpaActor: SpineLandscapeActor
        private set

    lateinit var horseActor: SpineLandscapeActor
        private set

    private val ct = ColorTransforms.create()

    /** The events the characters send each other (a bark, rain, a request to talk). */
    val timeline = EventBus()

    /** Grandpa, the main character of the village. */
    @get:JvmName("mainActorValue")
    val mainActor: SpineLandscapeActor
        get() = grandpaActor

    fun getMainActor(): SpineLandscapeActor = grandpaActor

    val grandpa: SpineLandscapeActor
        get() = grandpaActor

    fun add(part: LandscapePart) {
        addChild2(part)
    }

    override fun onAttached() {
        updateSeasonTint()
        grandpaActor = actorFactory.createGrandpa()
        horseActor = actorFactory.createHorse()
        grandpaActor.load { _, _ -> }
        horseActor.load { _, _ -> }
    }

    override fun onDetach() {
        grandpaActor.dispose()
        horseActor.dispose()
    }

    override fun onUpdate(delta: FrameDelta) {
        if (delta.all || delta.light) {
            updateSeasonTint()
        }
    }

    /** Takes the landscape's new info (season, options) into account. */
    fun updateInfo() {
        if (attached) {
            updateSeasonTint()
        }
    }

    /** Stops the characters so that a shot of the landscape catches them at rest. */
    fun prepareForShot() {
        for (child in getContainer().children) {
            if (child is PhysicsActor) {
                child.isPlay = false
            }
        }
    }

    private fun updateSeasonTint() {
        context.computeColorTransform(ct, pseudoZ)
        val r = (ct[0] * 255).toInt().coerceIn(0, 255)
        val g = (ct[1] * 255).toInt().coerceIn(0, 255)
        val b = (ct[2] * 255).toInt().coerceIn(0, 255)
        seasonTint = (r shl 16) or (g shl 8) or b
    }
}
