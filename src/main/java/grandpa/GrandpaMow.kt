/*
 * Drives a grandpa mowing routine as a queue of integer commands. updateVisibility seeds the
 * queue, registers a "rain" listener and places the actor; refillCommands adds the next batch
 * whenever the queue runs low. setState2 handles codes from 2000 upward (show mower, begin line,
 * action, mow) and passes lower codes to the superclass. Each frame, updateAnimation pushes the
 * actor along during mode 2000 and ends the pass by distance, rain or elapsed time. Mood intensity
 * raises walking speed and lowers the chance of the sweat action.
 */
package grandpa

import math.MathUtils
import core.DebugFlags
import core.Log
import events.EventBus
import geom.Vector2
import landscape.actor.SpineLandscapeActor
import yo.mood.MoodIndicatorController

class GrandpaMow private constructor(controller: VillageHorseBehavior, actor: SpineLandscapeActor, private val mood: MoodIndicatorController, i: Int = 0) : GrandpaScene("grandpa_mow", controller, actor, i), EventBus.EventListener {

    /**
     * Set by a "rain" event and cleared only in onReset. Both refillCommands and mode 2000 read it
     * to end mowing.
     */
    private var rainStarted = false
    private var mowerOn = false
    /**
     * Positions in this array are used as indices. Mode 2000 plays entry 0, and mode 2003 plays
     * the entry at subState: (2003, 4) plays "mow/mow_sweat", (2003, 5) plays
     * "mini_scene/forgot_something", 1 plays start2 and 2 plays finish2.
     */
    private val animationNames = arrayOf("mow/mow", "mow/mow_start2", "mow/mow_finish2", "mow/rotation", "mow/mow_sweat", "mini_scene/forgot_something")
    /**
     * startPoint is recorded on entering mode 2000 and endPoint on mode 2004. Mode 2000 measures
     * the pass length from startPoint; refillCommands measures from endPoint.
     */
    private var startPoint = Vector2(0f, 0f)
    private var endPoint = Vector2(0f, 0f)
    private var walkSpeed3 = 1f

    init {
        setDirectionMode(1)
        setDirectionLocked(true)
    }

    companion object {
        const val MOWER_NAME = "mower"
    }


    /**
     * updateVisibility queues this with a one-in-five chance. Command 1009 is queued only if the
     * mood allows a stretch and both hands are empty.
     */
    private fun queueMowingSequence() {
        addCmd(501)
        if (mood.tryGrandpaStretch()) {
            if (!hasAnyHandItem()) {
                addCmd(1009)
            }
        }
        addCmd(7)
        addCmd(2003, 5)
        addCmd(502, 0)
        addCmd(18)
        addCmd(500, 0)
        addCmd(4, 1000)
    }

    private fun setMowerVisible(value: Boolean) {
        mowerOn = value
        if (value) {
            // The attach offset (-7, 90) is rotated by the same -162 degrees as the item angle, so
            // the position and the tilt agree.
            attachItemToHand2(
                i = 0,
                handType = 0,
                itemName = MOWER_NAME,
                itemActor = null,
                width = 0f,
                height = -1f,
                offset = Vector2(-7f, 90f).rotate(-162f),
                startOffset = Vector2(0f),
                pivotOffset = 0f,
                angle = -162f
            )
        } else {
            removeItem(MOWER_NAME)
        }
    }

    /**
     * When moving forward, a turn out of mowing or sweating uses the "mow/rotation" clip, and a
     * turn out of finish2 or forgot_something uses "rotation/0". Backward turns from these get no
     * flip animation.
     */
    override fun getFlipAnimation(walkAnim: String, forward: Boolean): String? {
        return when {
            walkAnim == animationNames[0] || walkAnim == animationNames[4] -> {
                if (forward) animationNames[3] else null
            }
            walkAnim == animationNames[2] || walkAnim == animationNames[5] -> {
                if (forward) "rotation/0" else null
            }
            else -> super.getFlipAnimation(walkAnim, forward)
        }
    }

    /**
     * While "mow/mow" plays, speed is non-zero only in the part of the loop between 28/47 (about
     * 0.596) and 40/47 (about 0.851). For example, trackTime 3.2 over a duration of 2 gives f =
     * 0.6, so the speed is walkAnimSpeedValue*0.4; at f = 0.3 the speed is 0.
     */
    override fun getCurrentSpeed(): Float {
        var result: Float
        val t = spine.state.getCurrent(0)
        if (t == null) {
            result = 0f
        } else {
            var animName = t.animationName
            if (animName == null) {
                result = 0f
            } else {
                val f = (t.trackTime / t.trackDuration) % 1f

                if (animName == animationNames[0]) {
                    val walk = 28 / 47f <= f && f <= 40 / 47f
                    result = if (walk) walkAnimSpeedValue * 0.4f else 0f
                } else {
                    result = super.getCurrentSpeed()
                }
            }
        }

        return result
    }

    /**
     * The finish2 check comes first: leaving finish2 always blends over 0.1, even when the next
     * clip is start2. Entering start2 from any other clip cuts with no blend.
     */
    override fun getTransitionDuration(cur: String, next: String): Float {
        return when {
            listOf(animationNames[2]).contains(cur) -> {
                0.1f
            }
            listOf(animationNames[1]).contains(next) -> {
                0f
            }
            else -> {
                super.getTransitionDuration(cur, next)
            }
        }
    }

    override fun refillCommands() {
        // True only when track 0 is playing "mow/mow", meaning a pass is already under way.
        val walk = listOf(animationNames[0]).contains(getTrackAnims()[0])
        // Rain or more than 180 seconds queues the wind-down: action 2, the mower back in hand,
        // then finish.
        if (rainStarted || elapsedTime > 180.0) {
            addCmd(2003, 2)
            addCmd(2005, 1)
            addCmd(14, 2)
            addCmd(18)
            addCmd(500, 0)
            addCmd(5, 0)
        } else {
            // The sweat-action chance is sqrt(1 - intensity): an intensity of 0 gives 1, 0.75
            // gives 0.5, and 1 gives 0.
            val shouldWeedWhack = lazyRandom.nextFloat() < Math.sqrt((1f - mood.getIntensityScale()).toDouble()).toFloat()
            if (walk) {
                // deltaX is the actor's distance from where the current line began. Beyond 125 on
                // either side, the actor turns (502 with 0 for positive, 1 for negative) and
                // begins a new line. Within ±125 it keeps mowing, either 150 straight or 75, the
                // sweat action, then 75.
                val deltaX = actor.worldX - endPoint.getValues()[0]
                if (deltaX > 0f && Math.abs(deltaX) > 125f) {
                    if (shouldWeedWhack) {
                        addCmd(2003, 4)
                    }
                    addCmd(502, 0)
                    addCmd(2004)
                    addCmd(2000, 150)
                } else if (deltaX < 0f && Math.abs(deltaX) > 125f) {
                    if (shouldWeedWhack) {
                        addCmd(2003, 4)
                    }
                    addCmd(502, 1)
                    addCmd(2004)
                    addCmd(2000, 150)
                } else {
                    if (shouldWeedWhack) {
                        addCmd(2000, 75)
                        addCmd(2003, 4)
                        addCmd(2000, 75)
                    } else {
                        addCmd(2000, 150)
                    }
                }
            } else {
                // When not already mowing, the attached mower is removed (2005 with 0), start2
                // plays, and a new line begins before the first pass.
                addCmd(2005, 0)
                addCmd(2003, 1)
                addCmd(2004)
                if (shouldWeedWhack) {
                    addCmd(2000, 75)
                    addCmd(2003, 4)
                    addCmd(2000, 75)
                } else {
                    addCmd(2000, 150)
                }
            }
        }
    }

    /**
     * These names are used only for debug logging in setState2.
     */
    override fun modeName(mode: Int): String {
        return when (mode) {
            2005 -> "SHOW_MOWER"
            2004 -> "BEGIN_LINE"
            2003 -> "ACTION"
            2000 -> "MOWS"
            else -> super.modeName(mode)
        }
    }

    override fun onReset() {
        super.onReset()
        rainStarted = false
        // Removes the listener added at the end of updateVisibility and detaches the mower, so a
        // reused scene starts with empty hands.
        timeline.removeListener(this)
        setMowerVisible(false)
    }

    override fun updateVisibility() {
        // x is in [0.4, 0.6). With flag 1 set, the actor is placed that fraction of the way from
        // route node 0 toward node 2; for example, x = 0.5 gives the midpoint. Otherwise the
        // negated offset goes into commands 12 and 13, truncated to ints.
        val x = lazyRandom.nextFloat() * 0.2f + 0.4f
        var p = routeGraph.getNode(0).point().sub(routeGraph.getNode(2).point()).mul(x)
        addCmd(1001)
        addCmd(1002)

        if (hasFlag(1)) {
            p = routeGraph.getNode(0).point().sub(p)
            actor.worldX = p.getValues()[0]
            actor.worldZ = p.getValues()[1]
            setFacing(2)
        } else {
            if (lazyRandom.nextInt(5) == 0) {
                queueMowingSequence()
            }
            addCmd(2005, 1)
            addCmd(18)
            addCmd(501)
            if (mood.tryGrandpaStretch()) {
                if (!hasAnyHandItem()) {
                    addCmd(1009)
                }
            }
            addCmd(12, -p.getValues()[0].toInt())
            addCmd(13, -p.getValues()[1].toInt())
            addCmd(11, 0)
            addCmd(502, 1)
        }

        // The queue is filled before the superclass runs, and the rain listener is added last.
        super.updateVisibility()

        timeline.addListener("rain", this)
    }

    override fun resolveFlipAnims(cur: String, next: String): Array<String?>? {
        return if (cur == animationNames[2]) {
            when (next) {
                "walk/diagonal_walk_45" -> arrayOf("rotation_walk/0_to_45")
                "walk/diagonal_walk_from_45" -> arrayOf("rotation_walk/0_to_back45")
                else -> null
            }
        } else {
            super.resolveFlipAnims(cur, next)
        }
    }

    override fun updateAnimation(frameDurationMs: Long) {
        super.updateAnimation(frameDurationMs)

        // Recomputed every frame, so mood changes take effect at once. With a speed scale of 1,
        // intensity 0 gives 0.7 and intensity 1 gives 1.0.
        walkSpeed3 = (0.7f + 0.3f * mood.getIntensityScale()) / getSpeedScale()

        val frameDur = frameDurationMs / 1000f

        val mode = mode
        when (mode) {
            2000 -> {
                val facingSign = MathUtils.directionSign(facing)
                val speed = getCurrentSpeed()
                // Uses turnDuration as the force while the stroke moves and a fixed 6 while it
                // pauses, so the actor settles between steps.
                val force = if (speed > 0f) turnDuration else 6f

                applyForce(Vector2(speed * facingSign, 0f), force, frameDur)

                val walkDist = Math.abs(actor.worldX - startPoint.getValues()[0])

                // subState is the pass length queued with command 2000: (2000, 150) ends after 150
                // units from startPoint. Rain or more than 180 seconds ends the pass earlier.
                if (rainStarted || elapsedTime > 180.0 || walkDist >= subState) {
                    setState2(3)
                }
            }
            2003 -> {
                // In action mode, track 0 is advanced here by the frame time.
                updateTrack1(0, frameDur)
            }
        }
    }

    fun onRainEvent(value: EventBus.Event) {
        if (value.getType() == "rain") {
            // Only "rain" sets the flag, and nothing clears it before onReset.
            rainStarted = true
        }
    }

    override fun onEvent(value: Any) {
        onRainEvent(value as EventBus.Event)
    }

    override fun getSpeedFactor(dir: Int, name: String): Float {
        // Every clip in animationNames, including forgot_something, uses the mood-based speed
        // factor.
        return if (animationNames.contains(name)) walkSpeed3 else super.getSpeedFactor(dir, name)
    }

    override fun onSetup() {
        super.onSetup()
        // Loads the mower skeleton up front so setMowerVisible can attach it by name later.
        loadSkeleton(MOWER_NAME, "animation", 1f) {}
    }

    override fun setState2(state: Int, subState: Int) {
        if (DebugFlags.enabled && isDebug()) {
            Log.i("===" + actor.name + ".setState(" + modeName(state) + ", " + subState + ")")
        }
        // Codes below 2000 go to the superclass. mode and subState are stored before the switch so
        // updateAnimation sees them. For 2004 and 2005, the nested setState2(3) call at once
        // replaces them.
        if (state < 2000) {
            return super.setState2(state, subState)
        }

        mode = state
        this.subState = subState

        when (state) {
            2004 -> {
                endPoint = position
                setState2(3)
            }
            2000 -> {
                startPoint = position
                playAnimation(0, animationNames[state - 2000], true)
            }
            2005 -> {
                setMowerVisible(subState == 1)
                setState2(3)
            }
            2003 -> {
                playAnimation(0, animationNames[subState], false)
            }
        }
    }
}
