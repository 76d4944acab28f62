/*
 * Moves the actor along world x at its speed on each tick, and stops it and finishes the script
 * once it passes bounds taken from the screen range startX to endX. While the actor moves, an
 * optional sound gets its pan and volume from the actor's screen position. doStart turns the
 * screen bounds into world bounds and starts the sound, visibility changes mute or unmute it, and
 * dispose mutes and releases it.
 */
package rs.lib.mp.gl.actor

import app.tasks.Sound

open class BoundedScrollScript(actor: PhysicsActor) : Actor2dScript(actor) {

    protected var minWorldX = 0f
        private set

    protected var maxWorldX = 0f
        private set

    @JvmField
    var startX = 0f

    @JvmField
    var endX = 100f

    @JvmField
    var target: Sound? = null

    /**
     * If set, the pan is derived from the actor's screen x.
     */
    @JvmField
    var screenWidth = Float.NaN

    @JvmField
    var maxAlpha = 1f

    @JvmField
    var fadeRange = 0f

    /**
     * Fades near whichever edge is closer. Example with startX 0, endX 100 and fadeRange 20:
     * screenX 10 keeps d 10, and screenX 90 switches to the far edge and gets d 10, so both give a
     * 0.5 factor.
     */
    private fun updateTarget() {
        var d = actor.screenX - startX
        if (d > fadeRange) {
            d = endX - actor.screenX
        }
        var a = 1f
        if (d < fadeRange) {
            // Example: fadeRange 50 and d 25 give a 0.5 factor; a d of 0 or less gives 0.
            a = if (d <= 0f) 0f else d / fadeRange
        }
        val pan: Float
        pan = if (!screenWidth.isNaN()) {
            // Maps screen x 0 to -1, screenWidth to 1 and half the width to 0.
            actor.screenX / screenWidth * 2 - 1
        } else {
            0f
        }
        val volumeInv = maxAlpha * a
        val target = target
        target?.setPan(pan)
        target?.setVolume(volumeInv)
    }

    override fun doDispose() {
        target?.setMuted(true)
        target?.dispose()
        target = null
    }

    override fun doVisibleChange(visible: Boolean) {
        super.doVisibleChange(visible)
        target?.setMuted(!visible)
    }

    override fun doStart() {
        // Without a projector, startX and endX are used as world x unchanged.
        val p = actor.projector
        minWorldX = if (p != null) {
            p.unprojectX(startX, actor.worldZ)
        } else {
            startX
        }
        maxWorldX = if (p != null) {
            p.unprojectX(endX, actor.worldZ)
        } else {
            endX
        }
        minWorldX -= actor.width / 2 // compensate for the anchor point
        maxWorldX += actor.width / 2 // compensate for the anchor point
        val target = target
        if (target != null) {
            target.setMuted(!isVisible())
            target.play()
        }
    }

    override fun doTick(dt: Long) {
        // vx is per second and dt is in milliseconds, so vx 50 over a dt of 20 moves 1 unit.
        val dx = dt * actor.vx / 1000f
        val newX = actor.worldX + dx
        // Past a bound the actor is pinned to it and the tick returns, so the sound is not updated
        // on that last step.
        if (dx > 0 && newX > maxWorldX) {
            actor.worldX = maxWorldX
            finish() // set to end
            return
        }
        if (dx <= 0 && newX < minWorldX) {
            actor.worldX = minWorldX
            finish() // set to end
            return
        }
        actor.worldX = newX
        if (target != null) {
            updateTarget()
        }
    }
}
