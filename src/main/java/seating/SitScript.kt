/*
 * Moves a seated man through timed phases: an optional 250-unit stand pose, the sit pose, periodic
 * unmirroring, a turn back to the front state and then finish. Each timer treats -1 as inactive
 * and counts down by dt in onUpdate, and each expiry starts the next phase. A context listener,
 * added in onStart and removed in onFinished, starts a stand-up countdown once the bench stops
 * being available, for example when rain begins. Finishing releases the seat.
 */
package seating

import kotlin.ranges.IntRange
import yo.lib.mp.gl.landscape.context.LandscapeContextDelta
import random.nextInRange
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.RsEvent
import town.ManScript
import random.RandomGenerator

/**
 * Constructing requires the seat to be occupied already, otherwise checkNotNull throws.
 */
class SitScript(private val bench: Bench, private val seat: Seat) : ManScript(checkNotNull(seat.occupant)) {
    private var finishPending = false

    private var standingUp = false

    private var poseTimer = -1L
    private var turnTimer: Long = -1L

    private var idleTimer: Long = -1L

    private var blinkTimer: Long = -1L

    private var waveTimer = -1f

    private val contextListener = object : ObjectEventListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent) {
            val delta = value.delta as LandscapeContextDelta
            if (delta.all || delta.weather) {
                updateIdleTimer()
            }
        }
    }

    private fun markFinishPending() {
        finishPending = true
    }

    private fun resetToFront() {

        if (this.blinkTimer != -1L) {
            this.blinkTimer = -1
        }
        this.man.worldY = 0f
        this.man.animation.setState("Front")
        // turnRange holds only the value 200, so finish follows about 200 units of dt after any
        // reset.
        waveTimer = nextInRange(turnRange).toFloat()
    }

    fun setStandingUp(v: Boolean) {
        standingUp = v
    }

    private fun applySitPose() {
        this.man.idleEnabled = false
        this.man.animation.setMirrored(RandomGenerator.instance.nextFloat() < 0.5f)
        man.worldX = seat.worldX
        // Y is derived by unprojecting the bench's baseX at its depth through the man's projector,
        // which must be set.
        man.worldY = checkNotNull(man.projector).unprojectY(bench.baseX, bench.depth)
        man.worldZ = bench.depth
        this.man.direction = 4
        this.turnTimer = nextInRange(sitRange)
        this.blinkTimer = nextInRange(checkRange)
        updateIdleTimer()
    }

    private fun startStandPose() {
        val animation = this.man.animation
        animation.setState("Front")
        animation.pose.player.setAnimation("default")
        poseTimer = 250
    }

    private fun updateIdleTimer() {
        val available = bench.isAvailableForSitting
        // Acts only on a change: available with a countdown running cancels it, and unavailable
        // with none running starts one of 10000 to 60000 from standRange; the other two cases keep
        // the current state.
        if (available == (idleTimer == -1L)) return
        if (available) {
            this.idleTimer = -1
            return
        }
        this.idleTimer = nextInRange(standRange)
    }

    private fun stopAnimation() {
        val animation = this.man.animation
        if (!animation.isLocked) {
            animation.setMirrored(false)
        }
    }

    override fun onFinished() {
        this.man.idleEnabled = true
        this.man.context.onChange.removeListener(contextListener)
        // The seat listener is told only while isFinished is still false; releaseSeat comes last
        // and needs the seat still occupied.
        if (!this.isFinished) bench.seatListener?.onSeated(seat, this.man)
        bench.releaseSeat(seat)
    }

    override fun onStart() {
        seat.seated = true
        this.man.context.onChange.addListener(contextListener)
        // When standingUp is true, the 250-unit stand pose is skipped and the man sits at once.
        if (standingUp) {
            applySitPose()
        } else {
            startStandPose()
        }
        val life = this.man.getHost()
        if (!life.containsMan(this.man)) {
            life.addMan(this.man)
        }
    }

    override fun onUpdate(dt: Long) {
        if (poseTimer != -1L) {
            poseTimer -= dt
            if (poseTimer < 0) {
                poseTimer = -1L
                applySitPose()
            }
        }

        if (turnTimer != -1L) {
            turnTimer -= dt
            if (turnTimer < 0) {
                turnTimer = -1L
                resetToFront()
            }
        }

        if (idleTimer != -1L) {
            idleTimer -= dt
            if (idleTimer < 0) {
                idleTimer = -1L
                resetToFront()
            }
        }
        if (waveTimer != -1f) {
            waveTimer -= dt.toFloat()
            if (waveTimer < 0) {
                waveTimer = -1f
                markFinishPending()
            }
        }
        if (blinkTimer != -1L) {
            blinkTimer -= dt
            if (blinkTimer < 0) {
                blinkTimer = nextInRange(checkRange)
                stopAnimation()
            }
        }
        // Checked last, so a waveTimer expiry in this tick finishes the script without waiting for
        // another update.
        if (finishPending) {
            finishPending = false
            finish()
        }
    }

    override fun onStageEvent(e: RsEvent) {
        resetToFront()
    }

    companion object {
        private val standRange = IntRange(10000, 60000)
        private val sitRange = IntRange(10000, 60000)
        private val checkRange = IntRange(5000, 20000)
        private val turnRange = IntRange(200, 200)
    }
}
