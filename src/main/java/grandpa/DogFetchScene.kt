/*
 * Runs a scene in which grandpa plays fetch with the village dog. He throws a stick into its mouth
 * or over it, offers a sausage, then pets it and ends the game. refillCommands picks the next
 * custom mode (2001–2005) from the dog's distance, idle state and the throws left. setState2
 * starts that mode, and updateAnimation moves it forward each frame. progress and stickInMouth
 * link the throw animation's "stick" event to the per-frame stick flight. The stick and sausage
 * are separate skeleton actors: onSetup loads them and onReset disposes them.
 */
package grandpa

import app.dog.EntranceWalkActor
import app.landscape2.CharacterPoseController
import app.landscape2.WalkingActor
import color.ColorTransforms
import events.EventBus
import geom.Vector2
import kotlin.math.exp
import landscape.actor.SpineLandscapeActor
import core.DebugFlags
import core.Log
import math.MathUtils
import random.RandomFactory
import kotlin.ranges.IntRange
import yo.mood.MoodIndicatorController

class DogFetchScene private constructor(
    controller: VillageHorseBehavior,
    actor: SpineLandscapeActor,
    mood: MoodIndicatorController,
    flags: Int,
) : GrandpaScene("grandpa_dog_play", controller, actor, flags) {
    /**
     * Used only in updateVisibility, to decide whether the stretch command 1009 is queued.
     */
    private val mood = mood

    /**
     * Set from outside through setEnding. While true, refillCommands queues only the end sequence
     * and the throw modes drop straight to state 3.
     */
    private var ending = false

    /**
     * Both stay null until onSetup loads them. onReset disposes them but does not null the fields.
     */
    private var stickActor: SpineLandscapeActor? =  null
    private var sosiskaActor: SpineLandscapeActor? =  null

    /**
     * Fraction from 0 to 1 of the stick's flight. Each throw resets it to 0, and mode 2001 also
     * reads it afterwards to tell whether a flight happened.
     */
    private var progress = 0f

    /**
     * Drawn once per scene from 3..5. Each start of 2001, 2002 or 2003 uses one, and at zero
     * refillCommands queues the petting and end sequence.
     */
    private var throwsLeft = throwCountRange.random(lazyRandom)

    /**
     * Set true by the "stick" animation event. Cleared when the flight reaches progress 1 or when
     * the dog next dispatches an event.
     */
    private var stickInMouth = false

    private var sosiskaHighlighted = true

    /**
     * Index 0 is the throw animation used by both 2001 and 2002, index 1 is petting (2004) and
     * index 2 is the sausage (2003).
     */
    private val animationNames = arrayOf("dog/throw_stick", "dog/pet_the_dog", "dog/sosiska")


    init {
        directionMode = 1
    }

    /**
     * Once track 0 has played 20 frames at 30 fps (about 0.667 s), the stick is hidden. Before
     * that it is pulled toward grandpa's position plus pivotOffset. With dt 0.016 the factor is
     * exp(-0.064) ≈ 0.938, so each frame closes about 6% of the gap, whatever the frame rate.
     */
    private fun fadeStick(dt: Float) {
        val stick = checkNotNull(this.stickActor)
        // Requires an animation on track 0; checkNotNull throws if there is none.
        val track = checkNotNull(getTracks()[0])
        val trackTime = track.getTrackTime()
        val endTime = 20f / 30f
        if (MathUtils.clamp(trackTime / endTime, 0f, 1f) >= 1f) {
            stick.setVisible(false)
            return
        }

        // Ease the stick back towards the hand
        val stickPosition = stick.worldPositionXY
        val basePosition = actor.worldPositionXY + DogFetchScene.pivotOffset
        val t = exp(-dt * 4f)
        stick.worldPositionXY = basePosition + (stickPosition - basePosition) * t
    }

    /**
     * Alpha 1 shows the sausage slot on grandpa's own skeleton and alpha 0 hides it. The slot is
     * hidden when the separate sausage actor takes over.
     */
    private fun setSosiskaHighlight(value: Boolean) {
        sosiskaHighlighted = value
        val tf = ColorTransforms.alphaTransform(if (value) 1f else 0f)
        spine.setSlotColorTransform("sosiska", tf)
    }

    /**
     * Returns false without an entrance actor or when its variant is 4. Otherwise the dog must be
     * at worldZ 350 or less and at least 90% opaque.
     */
    private fun canPlay(): Boolean {
        val walkActor = findEntranceActor()
        if (walkActor == null || walkActor.variant == 4) {
            return false
        }

        val dogActor = getDogActor()
        return dogActor.worldZ <= 350f && dogActor.content.getAlpha() >= 0.9f
    }

    private fun getDogActor(): SpineLandscapeActor {
        return villageLandscape.getDog()
    }

    /**
     * Null unless the dog's script child is an EntranceWalkActor. Callers treat null as "the dog
     * is not in the game".
     */
    private fun findEntranceActor(): EntranceWalkActor? {
        return getDogActor().script?.child as? EntranceWalkActor
    }

    fun getSosiskaActor(): SpineLandscapeActor? {
        return sosiskaActor
    }

    fun getStickActor(): SpineLandscapeActor? {
        return stickActor
    }

    fun setEnding(value: Boolean) {
        ending = value
    }

    /**
     * The ending branch pets the dog only while its fetch is active. It then queues the same tail
     * as the exhausted-throws path below.
     */
    override fun refillCommands() {
        val dogActor = findEntranceActor()
        // When ending, the end commands are queued and the method returns without the normal
        // checks below.
        if (ending) {
            if (dogActor != null && dogActor.isFetchActive) {
                addCmd(2004)
            }
            addCmd(2005)
            addCmd(14, 2)
            addCmd(18)
            addCmd(500)
            addCmd(5)
            return
        }

        if (dogActor == null) {
            return
        }

        // New actions are queued only while the dog is idle, so the next throw waits for the dog
        // to finish the previous one.
        if (dogActor.mode != WalkingActor.MODE_IDLE) {
            return
        }

        // The dog is far away: throw the stick to it or offer a sausage
        if (Math.abs(actor.worldX - dogActor.actor.worldX) > 200f) {
            when (lazyRandom.nextInt(2)) {
                0 -> {
                    addCmd(2001)
                    addCmd(19)
                    timeline.dispatch(EventBus.Event("dog_fetch_jump", this))
                }
                1 -> {
                    addCmd(2003)
                    addCmd(19)
                    timeline.dispatch(EventBus.Event("dog_fetch_sausage", this))
                }
            }
            return
        }

        // When throws run out, petting (2004) is always queued, unlike the ending branch above.
        if (throwsLeft <= 0) {
            timeline.dispatch(EventBus.Event("dog_fetch_pet", this))
            addCmd(2004)
            addCmd(2005)
            addCmd(14, 2)
            addCmd(18)
            addCmd(500)
            addCmd(5)
            return
        }

        // Case 0 dispatches an event but queues no command. Case 1 passes dir as the throw-over
        // substate, which updateThrowOverAnimation uses to shift the landing point.
        when (lazyRandom.nextInt(2)) {
            0 -> {
                timeline.dispatch(EventBus.Event("dog_fetch_go_to_initial", this))
            }
            1 -> {
                val dir = lazyRandom.nextInt(-120, 120)
                addCmd(2002, dir)
                addCmd(19)
                timeline.dispatch(EventBus.Event("dog_fetch_throwover_start", this, dir))
            }
        }
    }

    /**
     * These names appear only in the debug log in setState2.
     */
    override fun modeName(mode: Int): String {
        return when (mode) {
            2001 -> "THROW_IN_MOUTH"
            2002 -> "THROW_OVER"
            2003 -> "SAUSAGE"
            2004 -> "PET_HEAD"
            2005 -> "END_GAME"
            else -> super.modeName(mode)
        }
    }

    /**
     * Besides the base reset, announces the finish and frees both prop skeletons.
     */
    override fun onReset() {
        super.onReset()
        timeline.dispatch(EventBus.Event("dog_fetch_finish", this))
        stickActor?.dispose()
        sosiskaActor?.dispose()
    }

    /**
     * The scene resets when the dog's entrance exists, flag 2 is off and canPlay fails. With flag
     * 1, grandpa is placed 30 units right of route node 1, and the point's second value goes into
     * worldZ.
     */
    override fun updateVisibility() {
        if (findEntranceActor() != null && !hasFlag(2) && !canPlay()) {
            reset()
            return
        }

        addCmd(1001)
        addCmd(1002)
        if (hasFlag(1)) {
            val move = routeGraph.getNode(1).point.add(Vector2(30f, 0f))
            actor.worldX = move.values[0]
            actor.worldZ = move.values[1]
        } else {
            addCmd(18)
            addCmd(501)
            // The stretch is added only when the mood allows it and grandpa holds nothing.
            if (mood.tryGrandpaStretch() && !hasAnyHandItem()) {
                addCmd(1009)
            }
            addCmd(12, 0)
            addCmd(13, 30)
            addCmd(15, 1)
            addCmd(502, 0)
        }

        // Keeps grandpa's head turned toward the dog during the scene.
        setHeadVariation(CharacterPoseController.HeadTurnMode.TARGET, getDogActor())
        super.updateVisibility()
    }

    override fun updateAnimation(ms: Long) {
        super.updateAnimation(ms)
        // Caps the frame step at 0.1 s, so a 500 ms hitch still advances the animation by only 0.1
        // s.
        val dt = Math.min(ms / 1000f, 0.1f)

        when (mode) {
            3 -> super.setState2(3, 0)
            else -> {}
        }

        when (mode) {
            2001 -> {
                if (ending) {
                    setState2(3)
                    return
                }
                // The stick flies from grandpa plus catchOffset to the dog minus leadOffset.
                // progress closes the remaining gap by dt over the time left on the dog's
                // one-second track. For example, at trackTime 0.5, timeScale 1 and dt 0.1,
                // progress goes 0 → 0.2.
                if (stickInMouth) {
                    val walkActor = checkNotNull(findEntranceActor())

                    val dogActor = actor
                    val track = checkNotNull(walkActor.getTracks()[0])
                    val trackTime = track.getTrackTime()
                    val trackDuration = 30f / 30f
                    val totalTrackTime = (trackDuration - trackTime) / track.timeScale

                    val stickPosition1 = Vector2(dogActor.worldX, dogActor.worldY) +catchOffset
                    val stickPosition2 = Vector2(walkActor.actor.worldX, walkActor.actor.worldY) -leadOffset

                    progress += (1f - progress) * dt / totalTrackTime
                    val stickPosition = stickPosition1 + ((stickPosition2 - stickPosition1) * progress)
                    val stickActor = checkNotNull(this.stickActor)
                    stickActor.worldX = stickPosition.values[0]
                    stickActor.worldY = stickPosition.values[1]
                    stickActor.worldZ = dogActor.worldZ
                    stickActor.setScale(catchScale.values[0] + (catchScale.values[1] - catchScale.values[0]) * progress)
                    // Degrees are turned into radians. The range -37 to -397 makes the stick turn
                    // through 360 degrees during the flight.
                    stickActor.setRotation((catchRotationRange.values[0] + (catchRotationRange.values[1] - catchRotationRange.values[0]) * progress) * 0.017453292f)

                    if (progress >= 1f) {
                        stickInMouth = false
                        stickActor.setVisible(false)
                        timeline.dispatch(EventBus.Event("dog_fetch_catch", this))
                    }

                    return
                }

                // After a flight has happened, or once the dog is idle again, the mode returns to
                // state 3. Otherwise the stick is still at the hand and is eased in by fadeStick.
                if (progress > 0.000001f || findEntranceActor()?.mode == WalkingActor.MODE_IDLE) {
                    setState2(3)
                    return
                }

                fadeStick(dt)
            }
            2002 -> {
                updateThrowOverAnimation(dt)
            }
            2003 -> {
                // The block returns true to finish the move, and waits for the sausage animation
                // to complete first. On the first frame after that, the sausage actor appears at
                // the bone. On later frames its scale eases toward 0.70312494 and its y toward the
                // bone's y plus 11, by exp(-dt). Starting from 0.78125, reaching the 0.01
                // tolerance takes about 2 s of dt.
                moveWithPredicate(dt) {
                    val track = getTracks()[0]
                    val sosiskaActor = checkNotNull(this.sosiskaActor)
                    if (track == null || track.isComplete) {
                        val bonePosition = getBonePosition("sosiska")
                        if (sosiskaActor.isVisible()) {
                            // Shrink the sausage and settle it next to the bone
                            val scale = sosiskaActor.getScale()
                            sosiskaActor.setScale(
                                0.70312494f + (scale - 0.70312494f) * kotlin.math.exp(
                                    (-dt * 1f).toDouble()
                                ).toFloat()
                            )
                            val worldY =
                                (bonePosition.values[1] + stickOffset.values[1] + 6f).let {
                                    it + (sosiskaActor.worldY - it) * kotlin.math.exp(
                                        (-dt * 1f).toDouble()
                                    ).toFloat()
                                }
                            sosiskaActor.worldY = worldY
                            if (Math.abs(sosiskaActor.getScale() - 0.70312494f) < 0.01f) {
                                return@moveWithPredicate true
                            }
                        } else {
                            setSosiskaHighlight(false)
                            sosiskaActor.setVisible(true)
                            sosiskaActor.worldPositionXY = bonePosition + stickOffset
                            sosiskaActor.worldZ = actor.worldZ
                            return@moveWithPredicate false
                        }
                    }
                    false
                }
            }
            2004 -> {
                // Petting needs no per-frame work of its own beyond simpleStateUpdate with state
                // 0.
                simpleStateUpdate(0, dt)
            }
        }
    }

    override fun onSetup() {
        super.onSetup()
        // If the dog is already playable, the start event fires at once. Otherwise it fires after
        // the dog loads and its entrance actor is set to state 3.
        if (findEntranceActor() != null && canPlay()) {
            timeline.dispatch(EventBus.Event("dog_fetch_start", this, getFlags()))
        } else {
            getDogActor().load { _, _ ->
                findEntranceActor()?.setState(3)
                timeline.dispatch(EventBus.Event("dog_fetch_start", this, getFlags()))
            }
        }

        // Both props load at scale 0.78124994 and loop "animation" with no mix, so they are hidden
        // or shown, never blended.
        stickActor =
            loadSkeleton("stick", "animation", 0.78124994f) {
                it.spineObject.setDefaultMix(0f)
                it.spineObject.setAnimation(0, "animation", true)
            }

        sosiskaActor =
            loadSkeleton("sosiska", "animation", 0.78124994f) {
                it.spineObject.setDefaultMix(0f)
                it.spineObject.setAnimation(0, "animation", true)
            }
    }

    /**
     * Without stickInMouth the stick is still at the hand, so fadeStick runs instead.
     */
    private fun updateThrowOverAnimation(dt: Float) {
        if (ending) {
            setState2(3)
            return
        }

        if (stickInMouth) {
            // The landing point is route node 5 with its x shifted by -(subState + 40) and y set
            // to 0. For example, node x 500 and subState -100 give 500 - (-60) = 560.
            val stickPosition1 = Vector2(actor.worldX, actor.worldY) +catchOffset

            val routeGraph = this.routeGraph
            val vertices = routeGraph.getNode(5).point
            val vertex = Vector2(vertices)
            vertex.values[0] -= subState + 40f
            vertex.values[1] = 0f
            val stickPosition2 = vertex
            // The flight runs at a linear rate and lasts one second of capped frame time.
            progress += dt / 1f

            // Clamping stops the last frame from overshooting the landing point.
            progress = Math.min(Math.max(progress, 0f), 1f)

            val stickPosition = stickPosition1 + (stickPosition2.minus(stickPosition1) * progress)
            val stickActor = checkNotNull(this.stickActor)
            stickActor.worldX = stickPosition.values[0]
            stickActor.worldY = stickPosition.values[1]
            stickActor.worldZ = actor.worldZ
            // catchScale holds 0.75 at both ends, so the scale stays constant.
            stickActor.setScale(catchScale.values[0] + (catchScale.values[1] - catchScale.values[0]) * progress)
            stickActor.setRotation(
                (throwRotationRange.values[0] + (throwRotationRange.values[1] - throwRotationRange.values[0]) * progress) * 0.017453292f
            )
            // Unlike 2001, the throw-over returns to state 3 as soon as the stick lands.
            if (progress >= 1f) {
                stickInMouth = false
                setState2(3)
            }

            return
        }

        fadeStick(dt)
    }

    /**
     * States below 2000 go to the base class. The custom states store mode and subState, then set
     * up their props and animations.
     */
    override fun setState2(newState: Int, newSubState: Int) {
        if (DebugFlags.enabled && isDebug()) {
            Log.i("===" + actor.getName() + ".setState(" + modeName(newState) + ", " + newSubState + ")")
        }

        if (newState < 2000) {
            super.setState2(newState, newSubState)
            return
        }

        mode = newState
        subState = newSubState
        when (newState) {
            2001, 2002 -> {
                if (ending) {
                    setState2(3)
                    return
                }

                throwsLeft--
                progress = 0f
                stickInMouth = false
                val track = playAnimation(0, animationNames[0], false, true)
                // Only events of type 5 named "stick" start the flight and show the stick.
                track?.setListener { _, type, _, name ->
                    // The stick leaves the hand on the "stick" event
                    if (type == 5 && name == "stick") {
                        stickInMouth = true
                        stickActor?.setVisible(true)
                    }
                    Unit
                }
                // Clearing the dog's dispatcher first stops handlers from an earlier throw from
                // firing. The one-shot handler then hides the stick on the dog's next event.
                // Throws if the entrance actor is gone.
                val dogActor = checkNotNull(findEntranceActor())
                dogActor.eventDispatcher.clear()
                dogActor.eventDispatcher.once {
                    stickInMouth = false
                    stickActor?.setVisible(false)
                }
            }

            2003 -> {
                // A sausage also uses one of the throws.
                throwsLeft--
                sosiskaActor?.setVisible(false)
                setSosiskaHighlight(true)
                // Zeroes all three components of velocityValue before the sausage animation
                // starts.
                velocityValue.apply {
                    values[0] = 0f
                    values[1] = 0f
                    values[2] = 0f
                }
                playAnimation(0, animationNames[2], false)
            }

            2004 -> {
                setHeadVariation(CharacterPoseController.HeadTurnMode.RANDOM)
                playAnimation(0, animationNames[1], false, false, false, 1f)
            }

            // Hides the stick, announces the finish and returns to state 3. onReset dispatches
            // dog_fetch_finish as well.
            2005 -> {
                setHeadVariation(CharacterPoseController.HeadTurnMode.RANDOM)
                stickActor?.setVisible(false)
                timeline.dispatch(EventBus.Event("dog_fetch_finish", this))
                setState2(3)
            }
        }
    }

    companion object {
        /**
         * Inclusive range, so each scene allows 3, 4 or 5 throws.
         */
        private val throwCountRange = IntRange(3, 5)
        private val pivotOffset = Vector2(-45f, 0f)
        private val rotationLimitMax = Vector2(45f, 5f)
        private val catchOffset = Vector2(-95f, -83f)
        private val leadOffset = Vector2(-36f, 70f)
        private val rotationLimitMin = Vector2(-45f, -0f)
        private val catchRotationRange = Vector2(-37f, -397f)
        private val catchScale = Vector2(0.75f, 0.75f)
        private val stickOffset = Vector2(-9f, 5f)
        /**
         * Evaluates to -9 - 90 = -99.
         */
        @JvmStatic
        val baseAngle: Int = stickOffset.values[0].toInt() - 90
        private val throwRotationRange = Vector2(143f, -540f)

        @JvmStatic
        fun getRotationLimitMax(): Vector2 {
            return rotationLimitMax
        }

        @JvmStatic
        fun getRotationLimitMin(): Vector2 {
            return rotationLimitMin
        }

        @JvmStatic
        fun getCatchScale(): Vector2 {
            return catchScale
        }
    }
}
