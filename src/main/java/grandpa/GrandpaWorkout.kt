/*
 * Scripts a workout scene for a Spine landscape actor by filling the base scene's command queue
 * with numbered modes, then turning each mode into animations as it is reached. updateVisibility
 * builds the whole queue once: it places or walks the actor to a spot, picks headwear, and appends
 * one of three routines chosen by variant2. setState2 maps each mode from 2000 upward to clips
 * from animNames, and updateAnimation advances those modes each frame. The moonwalk pair 2014 and
 * 2015 shares savedPosition and trackMoonwalk, so 2014 must run before 2015.
 */
package grandpa

import core.DebugFlags
import core.Log
import core.Platform
import geom.Vector2
import landscape.actor.SpineLandscapeActor
import math.MathUtils
import yo.mood.MoodIndicatorController
import rs.lib.mp.spine.SpineTrackEntry
import kotlin.random.Random

/**
 * variant2 picks the routine (0 workout set, 1 mixed exercises, 2 lotus sequence), and duration is
 * passed to the base scene as i.
 */
class GrandpaWorkout(
    controller: VillageHorseBehavior,
    actor: SpineLandscapeActor,
    private val variant2: Int,
    private val mood: MoodIndicatorController,
    duration: Int = 0
) : GrandpaScene(
    id = "grandpa_workout",
    controller = controller,
    actor = actor,
    i = duration
) {
    /**
     * Playback multiplier for the listed fitness clips, reset each frame to the inverse of
     * speedScale.
     */
    private var scale = 1f
    /**
     * Where the actor stood when the right moonwalk began; both moonwalk modes slide relative to
     * this point.
     */
    private var savedPosition = Vector2()
    /**
     * Track entry of the current moonwalk clip, read every frame to find how far the slide has
     * gone.
     */
    private lateinit var trackMoonwalk: SpineTrackEntry

    /**
     * Positions matter: setState2, getCurrentSpeed and shouldPlayHead index this array by number,
     * so reordering it changes which clip each mode plays.
     */
    private val animNames = arrayOf(
        "fitness/wheel/wheel_idle",
        "fitness/wheel/wheel_start",
        "fitness/wheel/wheel_finish",
        "fitness/lotos_face_finish",
        "mini_scene/sweat",
        "fitness/headstand",
        "fitness/workout_1",
        "fitness/workout_2",
        "fitness/workout_3",
        "fitness/workout_4",
        "fitness/press_finish",
        "fitness/workout_plank_finish",
        "fitness/slopes",
        "fitness/sit_up1",
        "fitness/moon_walk",
        "fitness/press_start",
        "fitness/workout_plank_start",
        "fitness/breath_after_workout",
        "fitness/lotos_position_start",
        "fitness/lotos_position_idle",
        "fitness/lotos_position_finish",
        "fitness/lotos_face_start",
        "fitness/lotos_face_idle",
        "fitness/lotos_face_idle_levetation"
    )

    init { directionMode = 1 }

    /**
     * Queues seven exercise blocks in a fixed order, each mostly preceded by a random 502 argument
     * of 0 or 1, and ends with the breath mode. Repeat counts are random: 3 to 6 presses, 2 to 5
     * plank holds and 1 or 2 wheel turns.
     */
    private fun playWorkoutSet1() {
        // Uses its own generator seeded from the platform, not lazyRandom, so these draws do not
        // advance the shared sequence.
        val random = Random(Platform.seed())
        var index = 0
        IntRange(0, 6).toList().forEach {
            when (it) {
                0 -> {
                    this.addCmd(502, random.nextInt(2))
                    this.addCmd(2000, 0)
                    val count = random.nextInt(3, 7)
                    var i = 0
                    while (i < count) {
                        this.addCmd(2002, 0)
                        i += 1
                    }
                    this.addCmd(2001, 0)
                }
                1 -> {
                    this.addCmd(502, random.nextInt(2))
                    this.addCmd(2004, 0)
                    val count = random.nextInt(2, 6)
                    var i = 0
                    while (i < count) {
                        this.addCmd(2005, 0)
                        i += 1
                    }
                    this.addCmd(2006, 0)
                }
                2 -> {
                    this.addCmd(502, random.nextInt(2))
                    this.addCmd(2011, 0)
                }
                3 -> {
                    // The same turn count is used for both wheel passes; the first pass gets 502
                    // argument 1 and the second gets 0.
                    val turns = random.nextInt(1, 3)
                    this.addCmd(502, 1)
                    this.addCmd(2012, turns)
                    this.addCmd(502, 0)
                    this.addCmd(2012, turns)
                }
                4 -> {
                    this.addCmd(502, random.nextInt(2))
                    this.addCmd(2013, 0)
                }
                // Moonwalk right then left, so the second slide can return the actor to the point
                // the first one saved.
                5 -> {
                    this.addCmd(502, 0)
                    this.addCmd(2014, 0)
                    this.addCmd(2015, 0)
                }
                6 -> {
                    this.addCmd(502, random.nextInt(2))
                    this.addCmd(2023, 0)
                }
            }
            // After the first exercise, sometimes play the sweat animation in between
            if (index >= 1 && random.nextFloat() > 0.4f) this.addCmd(2024, 4)
            index += 1
        }
        addCmd(2003)
    }

    /**
     * Queues the four workout clips in order, each with a random 502 argument, with the same 60%
     * sweat chance after every block but the first, and ends with breathing.
     */
    private fun playWorkoutSet0() {
        var index = 0
        IntRange(0, 3).toList().forEach {
            when (it) {
                0 -> {
                    this.addCmd(502, lazyRandom.nextInt(2))
                    this.addCmd(2007, 0)
                }
                1 -> {
                    this.addCmd(502, lazyRandom.nextInt(2))
                    this.addCmd(2008, 0)
                }
                2 -> {
                    this.addCmd(502, lazyRandom.nextInt(2))
                    this.addCmd(2009, 0)
                }
                3 -> {
                    this.addCmd(502, lazyRandom.nextInt(2))
                    this.addCmd(2010, 0)
                }
            }
            if (index >= 1 && lazyRandom.nextFloat() > 0.4f) this.addCmd(2024, 4)
            index += 1
        }
        addCmd(2003)
    }

    /**
     * Completion callback of the right moonwalk: faces direction 2, stops walking and switches to
     * base mode 3.
     */
    private fun onSet2Finished() {
        this.setFacing(2)
        stopWalk()
        setState2(3)
    }

    /**
     * Completion callback of the left moonwalk: faces direction 1, then stops and switches to mode
     * 3 like the right one.
     */
    private fun onSet1Finished() {
        this.setFacing(1)
        stopWalk()
        setState2(3)
    }

    /**
     * Queues two lotus postures. The first has 4 or 5 idle loops. The second has 4 or 5 idles,
     * then an 80% chance of the levitation clip, else one more idle, then the finish.
     */
    private fun playLotosSequence() {
        val random = Random(Platform.seed())
        IntRange(0, 1).toList().take(2).forEach {
            when (it) {
                0 -> {
                    this.addCmd(2016, 0)
                    val count = random.nextInt(4, 6)
                    var i = 0
                    while (i < count) {
                        this.addCmd(2017, 0)
                        i += 1
                    }
                    this.addCmd(2018, 0)
                }
                1 -> {
                    this.addCmd(2019, 0)
                    val count = random.nextInt(4, 6)
                    var i = 0
                    while (i < count) {
                        this.addCmd(2020, 0)
                        i += 1
                    }
                    if (random.nextInt(10) < 8) this.addCmd(2021, 0)
                    else this.addCmd(2020, 0)
                    this.addCmd(2022, 0)
                }
            }
        }
    }

    /**
     * Any workout clip gets the neutral "rotation/0" flip instead of the base flip choice.
     */
    override fun getFlipAnimation(walkAnim: String, mirrored: Boolean): String? {
        if (walkAnim in animNames) return "rotation/0"
        return super.getFlipAnimation(walkAnim, mirrored)
    }

    /**
     * Movement speed comes from the clip on track 0: wheel_idle moves at twice the walk speed and
     * wheel_start at half. wheel_finish moves at twice the walk speed until 60% of its length,
     * then stops. For example, with walk speed 1.0, wheel_finish at progress 0.7 gives 0.
     */
    override fun getCurrentSpeed(): Float {
        val e = this.spine.state.getCurrent(0) ?: return 0f
        val animationName = e.animationName ?: return 0f
        val trackTime = e.trackTime
        val trackDuration = e.trackDuration
        val progress = trackTime / trackDuration
        if (animationName == this.animNames[0]) return this.walkAnimSpeedValue * 2f
        if (animationName == this.animNames[1]) return this.walkAnimSpeedValue * 0.5f
        if (animationName == this.animNames[2]) return if (progress < 0.6f) this.walkAnimSpeedValue * 2f else 0f
        return super.getCurrentSpeed()
    }

    /**
     * Does nothing, so no commands are added after the queue built in updateVisibility.
     */
    override fun refillCommands() {}

    /**
     * The lotus clips and lotos_face_finish skip the separate head animation; all other clips
     * defer to the base rule.
     */
    override fun shouldPlayHead(baseAnim: String): Boolean {
        val lotosAnims = listOf(
            this.animNames[3],
            this.animNames[18],
            this.animNames[19],
            this.animNames[20],
            this.animNames[21],
            this.animNames[22],
            this.animNames[23]
        )
        return if (lotosAnims.contains(baseAnim)) false
        else super.shouldPlayHead(baseAnim)
    }

    /**
     * Readable labels for the workout modes in debug logs; other values use the base names.
     */
    override fun modeName(value: Int): String {
        return when (value) {
            2000 -> "START_PRESS"
            2001 -> "STOP_PRESS"
            2002 -> "PRESS"
            2003 -> "BREATH"
            2004 -> "PLANK_START"
            2005 -> "PLANK_IDLE"
            2006 -> "PLANK_STOP"
            2007 -> "WORKOUT1"
            2008 -> "WORKOUT2"
            2009 -> "WORKOUT3"
            2010 -> "WORKOUT4"
            2011 -> "SLOPES"
            2012 -> "WHEEL"
            2013 -> "SIT_UP"
            2014 -> "MOONWALK_R"
            2015 -> "MOONWALK_L"
            2016 -> "LOTOS1_START"
            2017 -> "LOTOS1_IDLE"
            2018 -> "LOTOS1_STOP"
            2019 -> "LOTOS2_START"
            2020 -> "LOTOS2_IDLE"
            2021 -> "LOTOS2_FLY"
            2022 -> "LOTOS2_STOP"
            2023 -> "HEADSTAND"
            else -> super.modeName(value)
        }
    }

    /**
     * Picks a destination before queueing anything. With variant 2, it is node 8 half the time.
     * Otherwise it is node 9 half the time, or else node 0 pulled part of the way toward node 2.
     * The lazyRandom draw order depends on variant2 because of short-circuiting.
     */
    override fun updateVisibility() {
        var nodeIndex = 0
        var offset = Vector2(0f)
        if (this.variant2 == 2 && lazyRandom.nextInt(2) == 0) nodeIndex = 8
        else if (lazyRandom.nextInt(2) == 0) nodeIndex = 9
        else {
            // Somewhere between node 0 and node 2
            val fraction = lazyRandom.nextFloat() * 0.3f + 0.2f
            // Target is node 0 minus this offset. For example, with node 0 at (0,0), node 2 at
            // (100,0) and fraction 0.3, the offset is (-30,0) and the target is (30,0).
            offset = this.routeGraph.node(0).position().minus(this.routeGraph.node(2).position()).times(fraction)
        }
        this.addCmd(1001, 0)
        when (this.mood.pickHeadwear()) {
            MoodIndicatorController.Headwear.NAKED -> addCmd(1003)
            MoodIndicatorController.Headwear.HEADBAND -> addCmd(1004)
            MoodIndicatorController.Headwear.WINTER_HAT -> addCmd(1005)
        }
        // With flag 1 the actor is moved straight to the target. Otherwise walking commands are
        // queued, with the negated offset truncated to Int; an offset x of -30.0 becomes 30.
        if (hasFlag(1)) {
            val target = this.routeGraph.node(nodeIndex).position().minus(offset)
            this.actor.worldX = target.toArray()[0]
            this.actor.worldZ = target.toArray()[1]
        } else {
            addCmd(18)
            addCmd(501)
            // The stretch command is queued only when the mood controller allows it and no hand
            // item is held.
            if (this.mood.tryGrandpaStretch() && !hasAnyHandItem()) addCmd(1009)
            this.addCmd(12, -offset.toArray()[0].toInt())
            this.addCmd(13, -offset.toArray()[1].toInt())
            this.addCmd(15, nodeIndex)
        }
        // Any variant2 other than 0, 1 or 2 queues no routine, only the closing commands.
        when (this.variant2) {
            0 -> this.playWorkoutSet0()
            1 -> this.playWorkoutSet1()
            2 -> this.playLotosSequence()
        }
        this.addCmd(14, 2)
        addCmd(18)
        this.addCmd(500, 0)
        this.addCmd(5, 0)
        super.updateVisibility()
    }

    /**
     * The base update runs first; then the frame time is turned into seconds for the simple
     * updates, and moonwalk modes instead set worldX directly from clip progress.
     */
    override fun updateAnimation(elapsedMs: Long) {
        super.updateAnimation(elapsedMs)
        // For example, a speedScale of 2 gives 0.5, which getSpeedFactor applies to the listed
        // clips.
        this.scale = 1f / this.speedScale
        val t = elapsedMs.toFloat() / 1000f
        when (this.mode) {
            2000 -> simpleStateUpdate(0, t)
            2001 -> simpleStateUpdate(0, t)
            2002 -> simpleStateUpdate(0, t)
            2003 -> simpleStateUpdate(0, t)
            2004 -> simpleStateUpdate(0, t)
            2005 -> simpleStateUpdate(0, t)
            2006 -> simpleStateUpdate(0, t)
            2007 -> simpleStateUpdate(0, t)
            2008 -> simpleStateUpdate(0, t)
            2009 -> simpleStateUpdate(0, t)
            2010 -> simpleStateUpdate(0, t)
            2011 -> simpleStateUpdate(0, t)
            2012 -> simpleStateUpdate(0, t)
            2013 -> simpleStateUpdate(0, t)
            2014 -> {
                // Slide 70 units to the right along with the moonwalk track progress
                val start = savedPosition
                val end = savedPosition.plus(Vector2(70f, 0f))
                val trackTime = trackMoonwalk.trackTime
                // Progress is elapsed over total track time, clamped to [0,1]. With trackTime 1
                // and 3 remaining, progress 0.25 puts the actor 17.5 units right of the saved x.
                val clamped = MathUtils.clamp(
                    trackTime / (trackTime + trackMoonwalk.trackRemainingTime),
                    0f, 1f
                )
                this.actor.worldX = start.toArray()[0] + (end.toArray()[0] - start.toArray()[0]) * clamped
            }
            2015 -> {
                // Slide back to the starting position
                val start = this.savedPosition
                val end = savedPosition.plus(Vector2(70f, 0f))
                val trackTime = trackMoonwalk.trackTime
                val clamped = MathUtils.clamp(
                    trackTime / (trackTime + trackMoonwalk.trackRemainingTime),
                    0f, 1f
                )
                // This runs the same progress in reverse: at 0.25 the actor is 52.5 units right of
                // the saved x, and it reaches the saved x at the end.
                this.actor.worldX = end.toArray()[0] + (start.toArray()[0] - end.toArray()[0]) * clamped
            }
            2016 -> simpleStateUpdate(0, t)
            2017 -> simpleStateUpdate(0, t)
            2018 -> simpleStateUpdate(0, t)
            2019 -> simpleStateUpdate(0, t)
            2020 -> simpleStateUpdate(0, t)
            2021 -> simpleStateUpdate(0, t)
            2022 -> simpleStateUpdate(0, t)
            2023 -> simpleStateUpdate(0, t)
            2024 -> simpleStateUpdate(0, t)
        }
    }

    /**
     * Every name in this list plays at scale, so these clips slow down as speedScale rises; any
     * other name uses the base factor.
     */
    override fun getSpeedFactor(trackIndex: Int, name: String): Float {
        when (name) {
            "fitness/press_start",
            "fitness/headstand",
            "fitness/slopes",
            "fitness/sit_up1",
            "fitness/workout_2",
            "fitness/workout_3",
            "fitness/workout_4",
            "fitness/press_finish",
            "fitness/moon_walk",
            "fitness/wheel",
            "fitness/workout_plank_start",
            "fitness/workout_plank_finish",
            "fitness/workout_1",
            "fitness/press_anmation" -> return this.scale
        }
        return super.getSpeedFactor(trackIndex, name)
    }

    /**
     * Modes below 2000 go to the base scene. Workout modes store mode and subState first, since
     * updateAnimation and the 2012 and 2024 cases read them.
     */
    override fun setState2(mode: Int, s: Int) {
        if (DebugFlags.enabled && this.isDebug()) {
            Log.info("===" + this.actor.name + ".setState(" + modeName(mode) + ", " + s + ")")
        }
        if (mode < 2000) super.setState2(mode, s)
        else {
            this.mode = mode
            this.subState = s
            when (mode) {
                2000 -> {
                    playAnimation(0, animNames[15], false)
                    zeroVelocity()
                }
                2001 -> playAnimation(0, animNames[10], false, true)
                2002 -> playAnimation(0, "fitness/press_anmation", false, true)
                2003 -> {
                    playAnimation(0, animNames[17], false, true)
                    zeroVelocity()
                }
                2004 -> {
                    playAnimation(0, animNames[16], false)
                    zeroVelocity()
                }
                2005 -> playAnimation(0, "fitness/workout_plank_idle", false, true)
                2006 -> playAnimation(0, animNames[11], false, true)
                2007 -> {
                    playAnimation(0, animNames[6], false)
                    zeroVelocity()
                }
                2008 -> {
                    playAnimation(0, animNames[7], false)
                    zeroVelocity()
                }
                2009 -> {
                    playAnimation(0, animNames[8], false)
                    zeroVelocity()
                }
                2010 -> {
                    playAnimation(0, animNames[9], false)
                    zeroVelocity()
                }
                2011 -> {
                    playAnimation(0, animNames[12], false)
                    zeroVelocity()
                }
                // Plays wheel_start, then one wheel_idle per unit of |subState|, then
                // wheel_finish. A subState of 0 gives no idle, and -2 plays two like 2.
                2012 -> {
                    zeroVelocity()
                    playAnimation(0, animNames[1], false)
                    val count = Math.abs(this.subState)
                    for (i in 1..count) {
                        playAnimation(0, animNames[0], false, true)
                    }
                    playAnimation(0, animNames[2], false, true)
                }
                2013 -> {
                    playAnimation(0, animNames[13], false)
                    zeroVelocity()
                }
                2014 -> {
                    // The start point must be saved before the slide begins, because
                    // updateAnimation measures both slides from it.
                    this.savedPosition = position
                    // checkNotNull throws IllegalStateException if no track entry comes back,
                    // since the per-frame slide needs one.
                    val trackEntry = checkNotNull(playAnimation(0, animNames[14], false))
                    this.trackMoonwalk = trackEntry
                    playAnimation(0, "rotation/0", false, true)?.runOnComplete { onSet2Finished() }
                    zeroVelocity()
                }
                2015 -> {
                    // This reuses the moonwalk clip and keeps savedPosition from mode 2014, so the
                    // return slide ends where the right slide began.
                    val trackEntry2 = checkNotNull(playAnimation(0, animNames[14], false, true))
                    trackMoonwalk = trackEntry2
                    playAnimation(0, "rotation/0", false, true)?.runOnComplete { onSet1Finished() }
                }
                2016 -> {
                    playAnimation(0, animNames[18], false)
                    zeroVelocity()
                }
                2017 -> playAnimation(0, animNames[19], false, true)
                2018 -> playAnimation(0, animNames[20], false, true)
                2019 -> {
                    playAnimation(0, animNames[21], false)
                    zeroVelocity()
                }
                2020 -> playAnimation(0, animNames[22], false, true)
                2021 -> playAnimation(0, animNames[23], false, true)
                2022 -> playAnimation(0, animNames[3], false, true)
                2023 -> playAnimation(0, animNames[5], false)
                // subState is used as an animNames index; the queued argument 4 selects the sweat
                // clip.
                2024 -> playAnimation(0, animNames[this.subState], false)
            }
        }
    }

    /**
     * Sets component 0 and component 2 of the array from velocityValue.toArray() to zero and
     * leaves component 1 unchanged.
     */
    private fun zeroVelocity() {
        val velocity = this.velocityValue
        val zero = Vector2(0f)
        velocity.toArray()[0] = zero.toArray()[0]
        velocity.toArray()[2] = zero.toArray()[1]
    }
}
