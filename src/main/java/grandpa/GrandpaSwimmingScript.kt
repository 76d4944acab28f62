/*
 * Runs a swimming scene for either the grandpa or a duck, in which modes from 2000 up are handled
 * here and every lower mode is passed to the base scene. On each visibility update it places the
 * actor, queues the entry commands and subscribes to "rain". After that, refillCommands keeps the
 * command queue filled with jump, swim and ashore cycles. setState2 starts the animation and sets
 * the target for a mode, and updateAnimation moves the actor each frame until that mode is done,
 * then calls setState2(3). A rain event throws away the queue and builds a shorter route back to
 * shore. onSetup must run first, because it creates the two splash actors that the other methods
 * use.
 */
package grandpa

import landscape.actor.SpineLandscapeActor
import app.tasks.Sound
import events.EventBus
import geom.Vector2
import yo.mood.MoodIndicatorController
import core.DebugFlags
import core.Log
import core.Platform
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sign

class GrandpaSwimmingScript(controller: VillageHorseBehavior, actor: SpineLandscapeActor, private val isDuck: Boolean, private val mood: MoodIndicatorController, index: Int = 0) : GrandpaScene("grandpa_swimming", controller, actor, index), EventBus.Listener {
    /**
     * Target X minus actor X, set when a swim mode starts. Only its sign is read later: it sets
     * the swim direction and which side of targetX counts as arrival.
     */
    private var swimDistance = 0.0f
    /**
     * Set only by the duck run and walk modes (2010 and 2011). Once set, it replaces the base
     * direction animation and decides the speed reported by getCurrentSpeed.
     */
    private var modeAnimation: String? = null
    /**
     * Playback rate for the swimming loops, recomputed every frame from mood intensity.
     */
    private var animationScale = 1f

    private lateinit var splashActor: SpineLandscapeActor
    private val splashSpine: SpineObject
        get() = splashActor.spineObject
    private lateinit var splashLoopActor: SpineLandscapeActor
    private val splashLoopSpine: SpineObject
        get() = splashLoopActor.spineObject

    private lateinit var splashSound: Sound

    /** Milliseconds left of a wait state. */
    private var timeLeft = 0L


    /**
     * Starts when landing after jump
     */
    private fun startSplash() {
        // The duck's splash is started here after a frame-based delay, so the sound and the splash
        // start together. Clearing track 0 first restarts the splash even if an earlier one is
        // still playing.
        playSound(splashSound.path)
        splashActor.isVisible = true
        splashSpine.state.clearTrack(0)
        splashSpine.state.setAnimation(0, "animation", false)
    }

    private fun onDuckRotationDone() {
        // Runs when the first rotation from DUCK_FLIP completes. The rotation is played again with
        // zero mix, so it starts at once without blending.
        stopWalk()
        val entry = this.playAnimation(0, "duck/rotation", false, false, true)
        entry?.setMixDuration(0.0f)
        entry?.runOnComplete { onDuckTurnDone() }
    }

    private fun onDuckTurnDone() {
        // Posted to the main thread instead of called inside the animation completion callback, so
        // the state change happens outside the Spine update.
        Platform.mainThread.post { this.resetState() }
    }

    private fun resetState() {
        this.setState2(3, 0)
    }

    init {
        directionMode = 1
    }

    /**
     * Krya-krya keeps a small fixed speed of 0.1. The duck's run or walk animation reports
     * runSpeed or the scaled walk speed, and every other case goes to the base class.
     */
    override fun getCurrentSpeed(): Float {
        val current = spine.state.getCurrent(0)
        val name = current?.animationName ?: return 0f

        if (name == "duck/krya_krya") return 0.1f

        if (name == this.modeAnimation) return if (name.contains("run")) this.runSpeed else this.walkAnimSpeedValue * speedMul

        return super.getCurrentSpeed()
    }

    override fun getTransitionDuration(cur: String, next: String): Float {
        // Checks run in order and the first match wins, so the swim-to-idle case at 0.5 s only
        // applies when next is not one of the earlier names.
        if (next == "swimming/float") return 0f
        if (next == "swimming/swim_start") return 0.2f
        if (next == "swimming/swim") return 0f
        if (next == "swimming/run") return 0.3f
        if (cur == "swimming/swim" && next == "swimming/idle") return 0.5f
        if (next == "duck/swimming_idle2") return 0.8f
        if (next.contains("home_out")) return 0f
        return super.getTransitionDuration(cur, next)
    }

    override fun refillCommands() {
        // The queue always starts with JUMP. Later cycles are repeated a number of times that
        // grows with mood intensity: intensity 0.5 gives 2.5, rounded to 3, and intensity 0 is
        // raised to 1.
        addCmd(2000, 0)

        val count = (mood.getIntensityScale() * 5f).roundToInt().coerceAtLeast(1);
        // Upper bound for the random pauses, from 6000 to 15000 ms as sunFade goes from 0 to 1.
        // For example, sunFade 0.5 gives 4500 + 6000 = 10500.
        val waitBase = (mood.getSunFade() * 9000).toInt() + 6000

        for (i in 0 until count) {
            // Duck cycle: swim to offset 350, then either slide or sit back and pause, then maybe
            // quack, then flip to face 1. Every cycle except the last goes out to 450, slides or
            // sits back toward 200 and flips back to face 2. The last cycle instead swims to 350
            // and slides to 90.
            if (isDuck) {
                addCmd(2012, 350)
                if (lazyRandom.nextBoolean()) {
                    addCmd(2013, 750)
                } else {
                    addCmd(2016, 750)
                    addCmd(4, lazyRandom.nextInt(4000, waitBase))
                }
                if (lazyRandom.nextBoolean()) {
                    addCmd(2017, 0)
                }
                addCmd(2014, 0)
                if (i < count - 1) {
                    addCmd(2012, 450)
                    if (lazyRandom.nextBoolean()) {
                        addCmd(2013, 200)
                    } else {
                        addCmd(2016, 200)
                        addCmd(4, lazyRandom.nextInt(4000, waitBase))
                    }
                    addCmd(2014, 1)
                } else {
                    addCmd(2012, 350)
                    addCmd(2013, 90)
                }
            } else {
                // Grandpa cycle: surface facing 2, idle 1 to 5 s, swim to offset 550 and dive.
                // Then surface facing 1, idle, swim back to 120 and dive. Each half starts with a
                // random 3000 to 4999 argument.
                addCmd(4, lazyRandom.nextInt(3000, 5000))
                addCmd(2001, 1)
                addCmd(2002, lazyRandom.nextInt(1000, 5000))
                addCmd(2003, 550)
                addCmd(2004, 0)

                addCmd(4, lazyRandom.nextInt(3000, 5000))
                addCmd(2001, 0)
                addCmd(2002, lazyRandom.nextInt(1000, 5000))
                addCmd(2003, 120)
                addCmd(2004, 0)
            }
        }
        // After all cycles the duck comes ashore straight away. The grandpa first surfaces facing
        // 1 and then comes ashore. The four commands after this are the same ones the rain handler
        // ends with.
        if (isDuck) {
            addCmd(2015, 0)
        } else {
            addCmd(4, 500)
            addCmd(2001, 0)
            addCmd(2005, 0)
        }
        addCmd(1, 2)
        addCmd(18)
        addCmd(500, 0)
        addCmd(5, 0)
    }

    override fun modeName(mode: Int): String {
        return when (mode) {
            2000 -> "JUMP"
            2001 -> "SURFACE"
            2002 -> "IDLE"
            2003 -> "SWIM"
            2004 -> "DIVE"
            2005 -> "COME_ASHORE"
            2007 -> "TRY_WATER"
            2008 -> "HOME_RUN_OUT"
            2010 -> "DUCK_SET_MODE_RUN"
            2011 -> "DUCK_SET_MODE_WALK"
            2012 -> "DUCK_SWIM"
            2013 -> "DUCK_SLIDE"
            2014 -> "DUCK_FLIP"
            2015 -> "DUCK_COME_ASHORE"
            2016 -> "DUCK_SIT_BACK"
            else -> super.modeName(mode)
        }
    }

    override fun randomStateIndex(): Int {
        // The duck always uses state index 0.
        if (isDuck) return 0

        return super.randomStateIndex()
    }

    override fun onReset() {
        super.onReset()
        // Undoes the listener and actors created in updateVisibility and onSetup. If onSetup never
        // ran, the lateinit splash actors make this throw.
        timeline.removeListener(this)
        splashActor.dispose()
        splashLoopActor.dispose()
    }

    override fun updateVisibility() {
        // The actor starts at route node 2, 2 units further in Z, with alpha 0 so it is hidden
        // until a later mode makes it visible.
        val r = routeGraph.getNode(2).position
        actor.worldX = r.values[0]
        actor.worldZ = r.values[1] + 2f
        spine.alpha = 0f
        // Throws if the splash sound cannot be found. It must be set before any JUMP plays it.
        splashSound = checkNotNull(soundFile("village/village_splash.ogg"))
        addCmd(1001, 0)
        addCmd(1003, 0)

        // With flag 1 the actor starts at node 18 facing 2, and the entry moves that lead to node
        // 18 are skipped.
        if (hasFlag(1)) {
            val p2 = routeGraph.getNode(18).position
            actor.worldX = p2.values[0]
            actor.worldZ = p2.values[1]
            facing = 2
        }
        // At max mood level, the duck enters running (2010) and the grandpa runs out of the house
        // (2008). Otherwise the duck enters walking and the grandpa may stretch, then tries the
        // water (2007).
        if (mood.isMaxLevel()) {
            if (isDuck) {
                if (!hasFlag(1)) {
                    addCmd(18)
                    addCmd(501)
                    addCmd(2010, 0)
                    addCmd(1, 18)
                }
                addCmd(2011, 0)
            } else {
                if (!hasFlag(1)) {
                    addCmd(18)
                    addCmd(2008, 0)
                    addCmd(9, 0)
                    addCmd(1, 18)
                }
                addCmd(8, 0)
            }
        } else {
            if (isDuck) {
                if (!hasFlag(1)) {
                    addCmd(18)
                    addCmd(501)
                    addCmd(2011, 0)
                    addCmd(1, 18)
                }
                addCmd(2011, 0)
            } else {
                if (!hasFlag(1)) {
                    addCmd(18)
                    addCmd(501)
                    // The second hasFlag(1) check repeats the enclosing condition, so only
                    // tryGrandpaStretch decides whether 1009 is queued.
                    if (mood.tryGrandpaStretch() && !hasFlag(1)) {
                        addCmd(1009, 0)
                    }
                    addCmd(8, 0)
                    addCmd(12, 50)
                    addCmd(11, 18)
                }
                addCmd(2007, 0)
            }
        }
        super.updateVisibility()
        // Registered after super.updateVisibility. onReset removes this listener again.
        timeline.addListener("rain", this)
    }


    override fun updateAnimation(elapsedMs: Long) {
        super.updateAnimation(elapsedMs)
        val dt = elapsedMs * 0.001f
        // Maps intensity 0..1 to a rate of 0.7..1.3. For example, intensity 0.5 gives 0.3 + 0.7 =
        // 1.0.
        animationScale = 0.59999996f * mood.getIntensityScale() + 0.7f;
        var entry: SpineTrackEntry? = null
        when (mode) {
            2000 -> {
                if (isDuck) {
                    // During the jump the duck keeps moving forward at walk speed, while the
                    // grandpa is slowed toward zero.
                    this.applyForce(Vector2(this.walkAnimSpeedValue * speedMul, 0f), 2f, dt)
                } else {
                    this.applyForce(Vector2(0f), 2f, dt)
                }
                entry = tracks[0]
                if (entry == null || entry.isComplete) {
                    if (!isDuck) {
                        // When the jump animation ends, the grandpa is moved about 164 units
                        // forward to where he lands, and the splash is placed there at height 10.
                        actor.worldX += 164.06248f
                        splashActor.worldX = actor.worldX
                        splashActor.worldY = 10f
                        splashActor.worldZ = actor.worldZ
                        splashActor.isVisible = true
                        splashSpine.setAnimation(0, "animation", false, false)
                    }
                    setState2(3)
                }
            }
            2001, 2004, 2007 -> {
                // Surfacing, diving and testing the water hide the looping splash and finish once
                // track 0 completes or is empty.
                splashLoopSpine.setAlpha(0f)
                entry = tracks[0]
                if (entry == null || entry.isComplete) {
                    setState2(3)
                }
            }
            2002 -> {
                // Each frame takes off at most 50 ms, so a long frame does not end the idle early.
                // A 500 ms idle therefore takes at least 10 frames.
                timeLeft -= min(50L, elapsedMs)
                if (timeLeft <= 0) {
                    setState2(3)
                }
            }
            2003 -> {
                // Moves toward the target at 50 × 1.5625 × speedMul units per second, which is
                // 78.125 when speedMul is 1. The looping splash trails 35 × 1.5625 units behind,
                // on the side the actor is moving away from.
                actor.worldX += sign(swimDistance) * dt * 50 * 1.5624999f * speedMul
                splashLoopActor.worldX = actor.worldX - sign(swimDistance) * 35f * 1.5624999f
                splashLoopActor.worldZ = actor.worldZ
                if (swimDistance > 0f) {
                    if (actor.worldX >= targetX) {
                        setState2(3)
                        splashLoopActor.isVisible = false
                    }
                } else if (swimDistance < 0f) {
                    if (actor.worldX <= targetX) {
                        setState2(3)
                        splashLoopSpine.setAlpha(0f)
                    }
                }
            }
            2005 -> {
                // The actor slides back toward shore only while the get-out animation plays, not
                // during the shake queued after it.
                if (spine.state.getCurrent(0)?.animationName == "swimming/get_out_of_water") {
                    actor.worldX -= dt * 33f * 1.5624999f
                }
                entry = tracks[0]
                if (entry != null && entry.isComplete) {
                    setState2(3)
                }
            }
            2008 -> {
                entry = tracks[0]
                if (entry == null) {
                    setState2(3)
                } else {
                    // After 1 s of the run-out animation the depth is moved from 457 to 455.
                    if (entry.trackTime > 1f) {
                        actor.worldZ = 455f
                    }
                    val endTime = (entry.trackTime + entry.trackRemainingTime)
                    // Finishes 0.6 s before the animation ends, so the next state can blend in.
                    // For example, with 1.5 s played and 0.5 s left, 1.5 > 2.0 − 0.6, so it
                    // finishes.
                    if (entry.isComplete || entry.trackTime > (endTime - 0.6f)) {
                        setState2(3)
                    }
                }
            }
            2012 -> {
                // The duck is pushed toward the target at 2.5 × speedMul, in the direction given
                // by the sign of swimDistance.
                this.applyForce(Vector2(speedMul * 2.5f * sign(swimDistance), 0f), 2f, dt)
                if (swimDistance > 0f) {
                    if (actor.worldX >= targetX) {
                        setState2(3)
                    }
                } else if (swimDistance < 0f) {
                    if (actor.worldX <= targetX) {
                        setState2(3)
                    }
                }
            }
            2013 -> {
                this.applyForce(Vector2(0f), 0.3f, dt)
                // The duck glides with light damping and stops on reaching the target or when
                // horizontal speed drops below 0.1. The speed check also ends the slide when
                // swimDistance is zero.
                if ((swimDistance > 0f && actor.worldX >= targetX) || (swimDistance < 0f && actor.worldX <= targetX) || abs(velocityValue.values[0]) < 0.1f) {
                    setState2(3)
                }
            }
            2014 -> {
                // This only damps motion. The flip finishes through the rotation completion
                // callbacks, not here.
                this.applyForce(Vector2(0f), 0.2f, dt)
            }
            2015 -> {
                if (spine.state.getCurrent(0)?.animationName == "duck/get_out_of_water") {
                    actor.worldX -= dt * 33f
                }
                entry = tracks[0]
                if (entry != null && entry.isComplete) {
                    setState2(3)
                }
            }
            2016 -> {
                this.applyForce(Vector2(0f), 0.3f, dt)
                if ((swimDistance > 0.0f && actor.worldX >= targetX) || (swimDistance < 0.0f && actor.worldX <= targetX) || abs(velocityValue.values[0]) < 0.1f) {
                    setState2(3)
                }
            }
            2017 -> {
                // The turn duration is shortened to 0.2 only for this update and then restored, so
                // quacking turns quickly without changing other modes.
                val savedTurn = turnDuration
                setTurnDurationValue(0.2f)
                this.simpleStateUpdate(0, dt)
                setTurnDurationValue(savedTurn)
            }
        }
    }

    override fun onEvent(e: Any?) {
        // Any event that is not an EventBus.Event throws a ClassCastException here.
        this.onRainEvent(e as EventBus.Event)
    }

    override fun getHomeInAnimation(index: Int): Pair<String, String> {
        if (isDuck) {
            return Pair("duck/home_in", "open_home_in")
        }
        return super.getHomeInAnimation(index);
    }

    override fun getDirectionAnim(speed: Float, flag: Boolean): String? {
        // Once a duck run or walk mode has been chosen, that animation is used regardless of
        // speed.
        modeAnimation?.let { return it }
        return super.getDirectionAnim(speed, flag)
    }

    override fun getSpeedFactor(mode: Int, name: String): Float {
        when (name) {
            "duck/swimming",
            "duck/swimming_idle",
            "swimming/swim",
            "duck/swimming_idle2" -> {
                // Only these swimming loops follow mood intensity. Every other animation keeps the
                // base speed factor.
                return animationScale
            }
        }
        return super.getSpeedFactor(mode, name)
    }

    override fun getHomeOutAnimation(flag: Boolean): Pair<String, String> {
        if (isDuck) {
            return Pair("duck/home_out", "open_home_out")
        }
        return super.getHomeOutAnimation(flag);
    }

    /**
     * Handles rain event: pauses normal state and goes out of water
     */
    fun onRainEvent(event: EventBus.Event) {
        if (event.type != "rain") return
        // Does nothing if the actor is already coming ashore, so repeated rain events do not
        // restart that exit.
        if (listOf(2005, 2015).contains(mode)) return // already going out

        clearCommands()
        addCmd(8, 0)
        // A jump or water test in progress is queued again, so it plays out before the way back
        // starts.
        if (listOf(2000, 2007).contains(mode)) {
            addCmd(mode, 0)
        }
        // Covers command 4 and every swimming mode from 2000 up except water testing, running out
        // of the house, and duck run and walk. The grandpa surfaces first if he is under water
        // (dive or 4), or dives and resurfaces to turn if he faces 2. He then swims to 140, idles
        // 0.5 s and comes ashore.
        if (listOf(4).contains(mode) || (mode >= 2000 && !listOf(2007, 2008, 2010, 2011).contains(mode))) {
            if (isDuck) {
                addCmd(2014, 0)
                addCmd(2012, 90)
                addCmd(2015, 0)
            } else {
                if (mode == 2004 || mode == 4) {
                    addCmd(2001, 0) // surface
                } else if (facing == 2) {
                    addCmd(2004, 0) // dive
                    addCmd(2001, 0) // surface
                }
                addCmd(2003, 140) // swim
                addCmd(2002, 500) // idle
                addCmd(2005, 0) // come ashore
            }
        }
        addCmd(1, 2)
        addCmd(18)
        addCmd(500, 0)
        addCmd(5, 0)
        // Calls setState2(3), the same state every mode here uses on finishing, so the rebuilt
        // queue takes over straight away.
        setState2(3)
    }

    override fun onSetup() {
        super.onSetup()
        // Both splash actors are created here. Every other method that touches them depends on
        // this having run.
        splashActor = loadSkeleton("water_pluh", "animation", 0.78124994f) {}
        splashLoopActor = loadSkeleton("water_splash", "animation", 0.23437499f) {}
        splashActor.name = "splash"
        splashLoopActor.name = "splash_loop"
    }

    override fun setState2(mode: Int, subState: Int) {
        // Debug logging prints the mode name from modeName, or the base name for lower modes.
        if (DebugFlags.isEnabled && isDebug()) {
            Log.i("===" + actor.name + ".setState(" + this.modeName(mode) + ", " + subState + ")")
        }
        // Lower modes go to the base class unchanged. This class sets mode and subState only for
        // its own modes.
        if (mode < 2000) {
            super.setState2(mode, subState)
            return
        }
        this.mode = mode
        this.subState = subState

        var delay = 0f
        var frames = 0
        var splashDelayMs = 0L
        when (mode) {
            2000 -> {
                val pre = if (isDuck) {
                    "duck"
                } else {
                    "swimming"
                }
                // If track 0 is playing a run, the shorter jump is used: the splash is offset 150
                // units and starts after 35 frames (about 1167 ms) or the sound after 850 ms.
                // Otherwise the offset is 180 units and the delay is 60 frames (2000 ms) or 1800
                // ms.
                if (getTrackAnims()[0].contains("run")) {
                    playAnimation(0, "${pre}/jump_after_run", false)
                    delay = 150f
                    frames = 35
                    splashDelayMs = 850L
                } else {
                    playAnimation(0, "${pre}/jump_water", false)
                    delay = 180f
                    frames = 60
                    splashDelayMs = 1800L
                }

                if (isDuck) {
                    splashActor.worldX = actor.worldX + delay
                    splashActor.worldY = 10f
                    splashActor.worldZ = actor.worldZ - 1f
                    // the splash starts after the given number of 30 fps frames
                    val delaySec = frames / 30f
                    val thread = checkNotNull(Platform.mainThread)
                    thread.postDelayed({ this.startSplash() }, (delaySec * 1000L).toLong())
                } else {
                    playSoundLater(splashDelayMs, splashSound.path);
                }
            }
            2001 -> {
                // subState 1 means facing 2, and any other value means facing 1. DUCK_FLIP uses
                // the same mapping.
                facing = if (subState == 1) {
                    2
                } else {
                    1
                }
                stopWalk()
                playAnimation(0, "swimming/float", false)
                splashActor.worldX = actor.worldX
                splashActor.worldY = 10f
                splashActor.worldZ = actor.worldZ - 1f
                splashSpine.state.setAnimation(0, "animation2", false)
            }
            2002 -> {
                timeLeft = subState.toLong()
                playAnimation(0, "swimming/idle", true)
            }
            2003 -> {
                // The swim target is node 18's X plus subState scaled by 1.5625. For example, 550
                // gives 859.375 units past the node.
                targetX = routeGraph.getNode(18).position.values[0] + subState * 1.5624999f
                swimDistance = targetX - actor.worldX
                playAnimation(0, "swimming/swim_start", true)
                playAnimation(0, "swimming/swim", true, true)
                // The looping splash is shown at half alpha and hidden again when surfacing,
                // diving or arriving.
                splashLoopSpine.setAnimation(0, "animation", true, false)
                splashLoopSpine.setAlpha(0.5f)
                splashLoopActor.isVisible = true
            }
            2004 -> {
                playAnimation(0, "swimming/dive", false)
                splashActor.worldX = actor.worldX
                splashActor.worldY = 10f
                splashActor.worldZ = actor.worldZ - 1f
                splashSpine.state.clearTrack(0)
                // The splash animation is queued with a 0.6 s delay after clearing the track, so
                // it lines up with the dive animation.
                splashSpine.state.addAnimation(0, "animation2", false, 0.6f)
            }
            2005 -> {
                val velocity = velocityValue
                val zero = Vector2(0f)
                // Only the X and Z velocity components are cleared, so leftover swim force does
                // not carry the actor while it leaves the water.
                velocity.values[0] = zero.coords()[0]
                velocity.values[2] = zero.coords()[1]
                playAnimation(0, "swimming/get_out_of_water", false)
                playAnimation(0, "swimming/shake_after_water", false, true)
            }
            2007 -> {
                if (lazyRandom.nextBoolean()) {
                    playAnimation(0, "swimming/testing_water", false)
                } else {
                    playAnimation(0, "swimming/testing_water2", false)
                }
            }
            2008 -> {
                facing = 2
                stopWalk()
                // The actor is placed at node 2, made visible and given a depth of 457. The door
                // plays its run-out animation and then idles.
                var p = routeGraph.getNode(2).position
                actor.worldX = p.values[0]
                actor.worldY = 0f
                actor.worldZ = 457f
                spine.alpha = 1f
                playAnimation(0, "home_out/home_out_run", false)
                villageLandscape.doorController.playAnimation("open_home_out_run", speedScale)
                villageLandscape.doorController.playAnimation("idle", speedScale, true)
            }
            2010 -> {//duck run
                spine.alpha = 1f
                startRunning()
                modeAnimation = "duck/run"
                // After choosing the animation, state 3 is entered straight away.
                setState2(3)
            }
            2011 -> {//duck walk
                spine.alpha = 1f
                startWalking()
                modeAnimation = "duck/walk"
                setState2(3)
            }
            2012 -> {//duck swim
                // Unlike grandpa's SWIM, the duck's targets use subState unscaled as an offset
                // from node 18.
                targetX = routeGraph.getNode(18).position.values[0] + subState
                swimDistance = targetX - actor.worldX
                playAnimation(0, "duck/swimming", true)
            }
            2013 -> {//duck slide
                targetX = routeGraph.getNode(18).position.values[0] + subState
                swimDistance = targetX - actor.worldX
                playAnimation(0, "duck/swimming_idle", true)
            }
            2014 -> {//duck flip
                val facing = if (subState == 1) {
                    2
                } else {
                    1
                }
                // If the facing already matches, the flip finishes at once. Otherwise the new
                // facing is set and the rotation chain (onDuckRotationDone, then onDuckTurnDone)
                // finishes it later.
                if (this.facing != facing) {
                    this.facing = facing
                    val entry = playAnimation(0, "duck/rotation", false)
                    entry?.runOnComplete { onDuckRotationDone() }
                    return
                } else {
                    super.setState2(3, 0)
                }
            }
            2015 -> { //come back ashore
                val velocity = velocityValue
                val zero = Vector2(0f)
                velocity.values[0] = zero.coords()[0]
                velocity.values[2] = zero.coords()[1]
                playAnimation(0, "duck/get_out_of_water", false)
            }
            2016 -> {
                targetX = routeGraph.getNode(18).position.values[0] + subState
                swimDistance = targetX - actor.worldX
                playAnimation(0, "duck/swimming_idle2", true)
            }
            2017 -> { //krya krya
                playAnimation(0, "duck/krya_krya", false)
            }
        }
    }

    companion object {
    }
}
