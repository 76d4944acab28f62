package actor

import horse.HorseActor
import landscape3.LandscapePart
import random.RandomGenerator
import rs.lib.mp.gl.display.ClipGroup
import rs.lib.mp.pixi.DisplayObject
import script.Script
import ui.widgets.TrackScript

/**
 * One horse of [host] on [area]: its actor walks across the landscape, playing the walk clip, and
 * the part leaves its host once the horse is past the far edge.
 */
class WalkingHorsePart(
    private val host: WalkingHorsesPart,
    val area: ActorParams,
    role: Int,
    clips: ClipGroup,
    name: String,
) : LandscapePart(name) {
    val actor = HorseActor(role, clips.clips)

    fun setHorseName(value: String) {
        actor.name = value
    }

    /**
     * The coat colour, multiplied into the clips; 0xffffff leaves them as drawn.
     */
    fun setColor(value: Int) {
        actor.multColor = value
    }

    /**
     * Enters from a random side, just beyond the edge.
     */
    fun startWalking() {
        val fromLeft = RandomGenerator.nextFloat() < 0.5f
        actor.direction = if (fromLeft) 2 else 1
        actor.worldX = if (fromLeft) -margin else landscapeView.landscapeWidth + margin
        walk()
    }

    /**
     * Puts the horse in the middle of the view, where it is seen at once.
     */
    fun prepareForDebug() {
        actor.worldX = landscapeView.landscapeWidth / 2f
    }

    /**
     * Walks on from where the horse stands.
     */
    fun startDebug() {
        walk()
    }

    private val margin: Float
        get() = 100f * stageScale

    private fun walk() {
        actor.ticker = context.stage.ticker
        actor.isPlay = isPlaying()
        actor.runScript(WalkScript())
    }

    /**
     * The horse stands while the landscape is paused and walks on with it.
     */
    override fun onVisibilityChanged(value: Boolean) {
        actor.isPlay = value
    }

    override fun createDob(): DisplayObject {
        actor.scale = scale
        return actor
    }

    /**
     * The actor places itself; the host's dob carries the pan.
     */
    override fun updateDobTransform() {
    }

    override fun onDispose() {
        actor.dispose()
    }

    private inner class WalkScript : Script() {
        override fun onStart() {
            val track = TrackScript(actor.trackStack.selectTrackByName("walk"))
            track.setRepeatCount(-1)
            runScript(track)
        }

        override fun doTick(delta: Long) {
            actor.worldX += actor.directionSign * SPEED * stageScale * delta / 1000f
            if (actor.worldX < -margin || actor.worldX > landscapeView.landscapeWidth + margin) {
                finish()
                host.getHorseSource(actor.role)?.release()
                host.removeHorsePart(this@WalkingHorsePart)
            }
        }
    }

    companion object {
        /**
         * Walking pace, landscape units a second.
         */
        private const val SPEED = 40f
    }
}
