/*
 * Drives an ArmatureBody as the body animator. Animation requests play the named animation on the
 * body and update it at once. Switching profile moves the loop-complete listener from the previous
 * profile armature to the newly found one, so only the current profile calls events.update().
 */
package app.armature

import landscape.actor.BodyAnimator
import armature.Armature
import body.ArmatureBody
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.event.Event
import rs.lib.mp.pixi.DisplayContainer

class ProfileArmatureController(
    private val container: DisplayContainer,
    private val armatureBody: ArmatureBody,
) : BodyAnimator(container) {
    private var profile: Armature? = null

    // Refreshes the animator each time the profile animation finishes a loop
    private val loopListener = object : ObjectEventListener<Event> {
        override fun onEvent(value: Event) {
            events.update()
        }
    }

    /**
     * Only name is used: id, forceLoop and immediate have no effect, and the body is updated
     * straight after play.
     */
    override fun setAnimation(id: Int, name: String, forceLoop: Boolean, immediate: Boolean) {
        armatureBody.play(name)
        armatureBody.update()
    }

    fun setArmatureEnabled(enabled: Boolean) {
        armatureBody.setEnabled(enabled)
    }

    fun switchProfile(id: String) {
        val old = profile
        old?.removeEventListener("loopComplete", loopListener)
        profile = armatureBody.findProfile(id)
        profile?.addEventListener("loopComplete", loopListener)
    }
}
