/*
 * Drives a train across the landscape as a chain of vans held in one container. In state 0, tick
 * lets adjustSpeed ease vx toward targetVx and brake to land exactly on targetX, then advances x
 * and plays wheel knocks. In other states, stopWait counts down to depart and startDelay counts
 * down to start. Taps either restart a halted train or brake it, and a tap-braked stop holds for
 * longStopDuration. stopFor raises the moving flag for a while, and stateEvent reports each change
 * of that flag.
 */
package train

import landscape.LandscapeItem
import landscape3.LandscapeView
import math.MathUtils2
import rs.lib.mp.event.MotionSignal
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.RsEvent
import core.Platform
import kotlin.math.abs
import kotlin.math.max

class Train : LandscapeItem {


    private val vans = ArrayList<Van>()

    private var _locomotive: Locomotive? = null
    val locomotive: Locomotive?
        get() = _locomotive
    val type: String
    private var arrivalDelay = 3000L
    private var departDelay = 2000L
    private var stopDuration = 4000L
    private var longStopDuration = 60000L
    private var targetX = Float.NaN
    private var moving = false
    private var tapStopped = false
    private var startDelay = -1L
    private var stopWait = -1L
    private var pauseTimer = -1L
    private var lastWheelKnockTime = 0L
    /**
     * Sum of all van lengths, kept by addVan; used as the train's extent for exit checks and sound
     * panning.
     */
    private var consistLength = 0f
    val stateEvent = MotionSignal<Any?>()

    /** How full the train is, 0 to 1. */
    var fill = 0.5f

    fun occupancy(): Float = fill

    constructor(landscapeView: LandscapeView, type: String) : super(landscapeView, DisplayContainer()) {
        this.type = type
        ax = landscapeVectorScale * 1e-4f
        setAxLimit(ax)
        isInteractive = true
        isFlipX = true

        setVxLimit(1500 * landscapeVectorScale)
    }

    override fun doMotion(e: RsEvent) {
        super.doMotion(e)
        for (van in vans) {
            if (van.globalHitTest(e.x, e.y)) {
                van.motion(e)
            }
        }
    }

    /**
     * A tap on a train whose target speed is 0 restarts it. Otherwise it brakes hard enough to
     * stop within about 50 scaled units: with scale 1 and vx 0.5, ax = 0.25/50/2 = 0.0025, and
     * vx²/2ax = 50. tapStopped makes adjustSpeed schedule the long restart.
     */
    override fun doTap(e: RsEvent) {
        super.doTap(e)
        tapStopped = false
        if (targetVx == 0f) {
            start()
            stopFor(4000)
        } else {
            ax = max(
                landscapeVectorScale * 1e-4f,
                vx * vx / (50 * landscapeVectorScale) / 2
            )
            targetVx = 0f
            tapStopped = true
            if (abs(vx / landscapeVectorScale) > 0.12) {
                stopFor(500)
            }
        }
    }


    override fun start() {
        super.start()
        ax = startAcceleration
        targetVx = cruiseSpeed
    }

    override fun onAttached() {

    }

    /**
     * Returning to state 0 cancels a pending restart and clears the tap mark, so a stale timer
     * cannot fire mid-run.
     */
    override var state: Int
        get() = super.state
        set(value) {
            super.state = value
            if (value == 0) {
                startDelay = -1L
                tapStopped = false
            }
        }

    override fun tick(timeDelta: Long) {
        super.tick(timeDelta)
        if (state == 0) {
            adjustSpeed(timeDelta)
            if (vx != 0f) {
                moveByVelocity(timeDelta)
                if ((direction == 1) && (x + consistLength < rightLimit)
                    || (direction == 2) && (x - consistLength > leftLimit)
                ) {
                    exited()
                }
                updateWheelSound()
            }
            return
        }
        if (stopWait != -1L) {
            stopWait -= timeDelta
            if (stopWait < 0) {
                stopWait = -1L
                depart()
            }
        } else if (startDelay != -1L) {
            startDelay -= timeDelta
            if (startDelay < 0) {
                startDelay = -1L
                start()
            }
        }
        if (pauseTimer != -1L) {
            pauseTimer -= timeDelta
            if (pauseTimer < 0) {
                pauseTimer = -1L
                setMoving(false)
            }
        }
    }

    /**
     * After the arrival wait, raises the moving flag for 4 s and enters state 4. tick then counts
     * startDelay down from departDelay before calling start().
     */
    private fun depart() {
        stopWait = -1
        stopFor(4000)
        startDelay = departDelay
        state = 4
    }

    override var direction: Int
        get() = super.direction
        set(value) {
            super.direction = value
            for (van in vans) {
                van.refreshMirror()
            }
        }

    private fun moveByVelocity(timeDelta: Long) {
        x += vx * timeDelta * directionSign
    }

    private fun updateWheelSound() {
        val time = Platform.getNow()
        if (lastWheelKnockTime == 0L) {
            lastWheelKnockTime = time
        }
        // Knocks play at most once per 2000 ms. The first call only records the time, so the first
        // knock comes 2 s after motion begins.
        if (time > lastWheelKnockTime + 2000) {
            if (vx > 0) {
                playWheelKnock()
            }
            lastWheelKnockTime = time
        }
    }

    private fun playWheelKnock() {
        val queue = checkNotNull(landscapeView.context.soundManager)
        val left = if (direction == 1) x else x - consistLength
        val right = if (direction == 2) x else x + consistLength
        val width = landscapeView.landscapeWidth

        // Pan stays 0 unless the chain is past the right edge or entirely in the left half; for
        // example, right at width/4 gives pan -0.5.
        var pan = 0f
        if (left > width) {
            pan = (left / width) * 2 - 1
        } else if (right < width / 2) {
            pan = (right / width) * 2 - 1
        }

        val maxVol = 0.5f
        val vMax = landscapeView.stageScale * 0.05f

        var vol = MathUtils2.mapRange(vx, 0f, vMax, 0f, 1f) * maxVol

        // fade out while the train is beyond either edge of the landscape
        vol = MathUtils2.mapRange(right, -height / 2, 0f, 0f, vol)
        vol = MathUtils2.mapRange(left, width.toFloat(), width + height / 2, vol, 0f)
        queue.play("train/wheel_knock.mp3", vol, pan, 0)
    }

    /**
     * With a targetX set, compares the remaining distance dx with the braking distance vx²/2a.
     * Once dx is shorter, a becomes vx²/2dx so the train stops on the target: vx 0.2 and a 1e-4
     * give 200 units, so dx 100 yields a 0.0002. Reaching the target snaps x to it, enters state 3
     * and arms stopWait.
     */
    private fun adjustSpeed(timeDelta: Long) {
        var a = ax
        if (!targetX.isNaN()) {
            val dx = (targetX - x) * directionSign
            if (dx > 0) {
                if (dx < vx * vx / a / 2) {
                    a = vx * vx / dx / 2
                    targetVx = landscapeVectorScale * 10 / 1000
                    if (!moving) {
                        stopFor(500)
                    }
                }
            } else {
                x = targetX
                vx = 0f
                targetVx = 0f
                targetX = Float.NaN
                state = 3
                stopWait = arrivalDelay
            }
        }
        if (!targetVx.isNaN() && vx != targetVx) {
            if (vx < targetVx) {
                // slowly begin
            } else {
                // slowly stop
                a = -a
            }
            val v = vx + timeDelta * a
            // Keeps the stepped speed only if it has not crossed targetVx; otherwise it clamps to
            // targetVx, and reaching 0 enters state 1.
            if (a > 0 == targetVx - v > 0) {
                vx = v
            } else {
                vx = targetVx
                if (targetVx == 0f) {
                    state = 1
                    if (tapStopped) {
                        tapStopped = false
                        // long duration stopped time
                        startDelay = longStopDuration
                    }
                }
            }
        }
    }

    fun setLocomotive(locomotive: Locomotive) {
        this._locomotive = locomotive
        addVan(locomotive)
    }

    /**
     * Each van is placed after the ones already added: with lengths 100 and 80 in place, the next
     * van sits at x 180, and consistLength becomes 180 plus its length.
     */
    fun addVan(newVan: Van) {
        var length = 0f
        for (van in vans) {
            length += van.length
        }
        newVan.x = length
        newVan.mirrorSprites()
        container.addChild(newVan)
        vans.add(newVan)
        consistLength = length + newVan.length
    }

    val isMoving: Boolean
    get() {
        return moving
    }

    fun isStopped(): Boolean {
        return state == 3 || state == 1
    }

    fun stopFor(duration: Long) {
        stopDuration = duration
        setMoving(true)
    }

    /**
     * stateEvent fires only on a real change, but every true call re-arms pauseTimer with the
     * current stopDuration, which tick later uses to drop the flag.
     */
    private fun setMoving(value: Boolean) {
        if (moving != value) {
            moving = value
            stateEvent.dispatch(value)
        }
        if (value) {
            pauseTimer = stopDuration
        }
    }

    fun setTargetX(targetX: Float) {
        this.targetX = targetX
    }

    fun setArrivalDelay(arrivalDelay: Long) {
        this.arrivalDelay = arrivalDelay
    }

    fun setDepartDelay(departDelay: Long) {
        this.departDelay = departDelay
    }

}
