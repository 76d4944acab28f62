/*
 * Moves a riding man along x by his velocity each update, spins the shatun part while ringing is
 * true, and flips ringing on a random 2 to 8 second timer that also pauses or resumes the body
 * animation. onAttach must run before onUpdate, since it binds shatun and may arm the timer. A
 * non-NaN limitX clamps the position and triggers onReachedLimit.
 */
package app.bike

import kotlin.random.Random
import util.RandomUtils
import rs.lib.mp.pixi.DisplayObject
import town.Man
import town.ManScript as ManBehavior
import yo.nativeland.shared.town.man.ManBody

class BikeBehavior(man: Man, private val bike: BikeController) : ManBehavior(man) {

    private lateinit var shatun: DisplayObject

    private var limitX: Float = Float.NaN
    private fun updateVisibility() {
        // The body plays only while the behavior is active and ringing is true, so each ringing
        // toggle starts or stops the body animation.
        super.actor.getBody().setPlaying(isActive && ringing)
    }
    private var bellTimer = -1f
    private var ringing = true

    private fun resetBellTimer() {
        if(ringing) {
            // randomRange(2, 8) * 1000 gives 2000 to 8000, and onUpdate counts this down by dt;
            // for example, 3.5 becomes 3500.
            bellTimer = RandomUtils.randomRange(2f, 8f) * 1000
        } else {
            bellTimer = RandomUtils.randomRange(2f, 8f) * 1000
        }
    }

    override fun onStop() {
        if (stopped) return
        super.man.setRiding(false)
        super.man.exited()
    }

    override fun onPlayStateChanged(playing: Boolean) {
        if (super.actor.isDisposed()) return
        updateVisibility()
    }

    override fun onAttach() {
        super.man.setRiding(true)
        shatun = bike.mc.getChildByName("shatun")
        val manBody = super.man.getBody() as ManBody
        manBody.resetPose()
        updateVisibility()
        val speed = 0f
        if (Random.nextDouble() < 0.8) {
            // Since speed is 0, the timer is armed only for a positive speed, and then on about
            // 80% of attaches; otherwise bellTimer stays -1 and ringing never toggles.
            if (super.man.getSpeed() > speed * super.man.vectorScale * super.man.getScale()) {
                resetBellTimer()
            }
        }
    }
    override fun onUpdate(dt: Long) {
        actor.worldX = actor.worldX+actor.vx*dt
        if(ringing) {
            shatun.rotation = shatun.rotation + bike.rotationSpeed * dt
        }
        // Pedaling is switched on and off on a random timer
        if(bellTimer!=-1f) {
            bellTimer-=dt
            if(bellTimer<0) {
                ringing = !ringing
                updateVisibility()
                resetBellTimer()
            }
        }

        // NaN means there is no limit. Direction 1 clamps from below, and any other direction
        // clamps from above.
        if(limitX.isNaN()) return
        if (super.actor.getDirection() == 1) {
            if (super.actor.getWorldX() < limitX) {
                super.actor.setWorldX(limitX)
                onReachedLimit()
            }
        }
        else {
            if (super.actor.getWorldX() > limitX) {
                super.actor.setWorldX(limitX)
                onReachedLimit()
            }
        }
    }

    fun setLimitX(x: Float) {
        limitX = x
    }
}
