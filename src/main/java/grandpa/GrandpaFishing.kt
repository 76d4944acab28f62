/*
 * Runs a grandpa fishing scene on a Spine actor: updateVisibility queues the commands that load
 * the fisherman skeleton, bring the actor to the spot and start fishing. refillCommands then picks
 * idle, success or fail commands until 180 seconds have passed, and after that queues the stop
 * sequence. setState turns each command at 2000 or above into an animation and the matching fish,
 * garbage or glare attachments, and passes lower ids to the base scene. updateAnimation advances
 * track 0 each frame. For the last fish item it also fades the glare and tints the ground color
 * during the success clip.
 */
package grandpa

import util.RandomIndex
import d6.ColorHelper
import color.ColorTransforms
import landscape.actor.SpineLandscapeActor
import math.MathUtils
import gl.Color4
import core.DebugFlags
import core.Log
import kotlin.random.Random

class GrandpaFishing private constructor(controller: VillageHorseBehavior, actor: SpineLandscapeActor, flags: Int = 0) :
    GrandpaScene("grandpa_fishing", controller, actor, flags) {
    /**
     * Becomes true once CMD_SET_FISHERMAN has loaded fisherman.skel. Before that, setState leaves
     * the fish, garbage and glare slots alone.
     */
    private var isSetUp = false
    private val randomPicker = RandomIndex(1)
    private var fishAlpha = 1f
    private var garbageAlpha = 1f
    private var currentFish = ""
    init {
        directionMode = 0
        turnRadius = 1f
    }

    private fun setFishAlpha(alpha: Float) {
        fishAlpha = alpha
        // The transform keeps the RGB multipliers at 1, puts the alpha in the fourth entry and
        // zeroes the last four entries.
        spine.setSlotColorTransform("fish", floatArrayOf(1f, 1f, 1f, alpha, 0f, 0f, 0f, 0f))
    }

    private fun setGarbageAlpha(alpha: Float) {
        garbageAlpha = alpha
        garbageSlots.forEach { spine.setSlotColorTransform(it, floatArrayOf(1f, 1f, 1f, alpha, 0f, 0f, 0f, 0f)) }
    }

    override fun getTransitionDuration(cur: String, next: String): Float {
        // Blends into fishing_start over 0.9 s, and from fishing_finish back to walk_normal over
        // 0.9 s. Cuts straight to fishing_fail with no blend, and leaves every other pair to the
        // base scene.
        return if (next == "fishing_start") 0.9f else if (cur == "fishing_finish" && next == "walk_normal") 0.9f else if (next == "fishing_fail") 0f else super.getTransitionDuration(cur, next)
    }

    override fun refillCommands() {
        // After 180 seconds of scene time the stop sequence is queued. The numeric commands after
        // CMD_FISHING_STOP are handled by the base scene.
        if (elapsedTime > 180f) {
            addCmd(CMD_FISHING_STOP, 0)
            addCmd(1, 2)
            addCmd(18)
            addCmd(500, 0)
            addCmd(5, 0)
        } else {
            // nextInt(3) == 0 gives a one-in-three chance of a fail. Otherwise randomPicker's
            // index is added to CMD_IDLE_BASE, so an index of 0, 1 or 2 would select IDLE_BASE,
            // IDLE_SLEEP or FISHING_SUCCESS.
            if (lazyRandom.nextInt(3) == 0) addCmd(CMD_FISHING_FAIL) else addCmd(
                CMD_IDLE_BASE + randomPicker.nextIndex(3)
            )
        }
    }

    override fun updateVisibility() {
        addCmd(CMD_SET_FISHERMAN, 0)
        addCmd(1002, 0)
        // With flag 1 the actor is placed directly at route node 18, taking the node's first
        // coordinate as world X and its second as world Z. Without the flag, base-scene movement
        // commands are queued instead.
        if (hasFlag(1)) {
            val worldPos = routeGraph.node(18).position()
            actor.worldX = worldPos.data[0]
            actor.worldZ = worldPos.data[1]
        } else {
            addCmd(18)
            addCmd(501)
            addCmd(1, 3)
            addCmd(1, 18)
        }
        // Fishing starts in both branches, and super.updateVisibility runs only after the whole
        // command list is queued.
        addCmd(CMD_FISHING_START, 0)
        super.updateVisibility()
    }

    override fun updateAnimation(timeMs: Long) {
        super.updateAnimation(timeMs)
        val dt = timeMs / 1000f
        when (mode) {
            CMD_FISHING_START, CMD_IDLE_BASE, CMD_IDLE_SLEEP, CMD_FISHING_FAIL, -> {
                updateTrack1(0, dt)
            }

            CMD_FISHING_STOP, -> {
                simpleStateUpdateWait(0, dt) { setFacing(1) }
            }

            CMD_FISHING_SUCCESS -> {
                // Only the last entry of fishItems gets the glare and ground-light effect, and
                // this check matches the one in setState that attaches the glare.
                if (currentFish == fishItems.last()) {
                    val appearFrame = 293f
                    val startFrame = 192f
                    val endFrame = 449f
                    val playing = checkNotNull(tracks[0])
                    // All frame numbers below are divided by 30, so they are treated as 30 fps.
                    // Frame 293 becomes about 9.77 s, 192 becomes 6.4 s and 449 becomes about
                    // 14.97 s.
                    val light = ColorHelper.wave(elapsedTime, 60f, 0.5f)
                    val color = ColorTransforms.copy(spine.requestColorTransform())
                    landscapeView.context.computeColorTransform(color, actor.distanceMeters, "light")
                    val colorTemp = ColorTransforms.multiply(color, Color4(1f, 1f, 1f, light))
                    val trackTime = playing.trackTime
                    // Before the appear time the fish and a glare at 75% of the light-modulated
                    // color show on the line. The bucket glare is given transform(0f) and the
                    // bucket fish transform(-1f).
                    if (trackTime < appearFrame / 30f) {
                        val glare = ColorTransforms.multiply(colorTemp, Color4(1f, 1f, 1f, 0.75f))
                        spine.setSlotColorTransform("fish", colorTemp, true)
                        spine.setSlotColorTransform("glare", glare, true)
                        spine.setSlotColorTransform("glare_in_bucket", ColorTransforms.transform(0f))
                        spine.setSlotColorTransform("fish_in_bucket", ColorTransforms.transform(-1f))
                    } else {
                        // From the appear time on, the fish shows in the bucket, the line glare is
                        // given transform(0f), and the bucket glare alpha comes from
                        // MathUtils.normalize over the span from 9.77 s to the track duration.
                        val alpha = MathUtils.normalize(trackTime, playing.trackDuration, appearFrame / 30f)
                        val glare = ColorTransforms.multiply(colorTemp, Color4(1f, 1f, 1f, alpha * 0.75f))

                        spine.setSlotColorTransform("fish_in_bucket", colorTemp, true)
                        spine.setSlotColorTransform("glare", ColorTransforms.transform(0f))
                        spine.setSlotColorTransform("glare_in_bucket", glare, true)
                        setFishAlpha(-1f)
                    }

                    // ground is a smoothStep weight over trackTime between 6.4 s and about 14.97
                    // s. It scales the strength of the warm tint added to the ground color.
                    val ground = MathUtils.smoothStep(trackTime, startFrame / 30f, endFrame / 30f)
                    val groundColor = spine.requestColorTransform()
                    val tint = Color4(1f, 0.9f, 0.3f, light * ground * 0.5f)
                    landscapeView.context.computeColorTransform(groundColor, actor.distanceMeters, "ground")
                    // The tint is added premultiplied by its alpha. With light 1 and ground 1 the
                    // alpha is 0.5, which adds 0.5, 0.45 and 0.15 to the RGB channels.
                    groundColor[0] += tint.data[0] * tint.data[3]
                    groundColor[1] += tint.data[1] * tint.data[3]
                    groundColor[2] += tint.data[2] * tint.data[3]
                    spine.applyColorTransform()
                } else {
                    spine.setSlotColorTransform("glare", ColorTransforms.transform(0f), true)
                    spine.setSlotColorTransform("glare_in_bucket", ColorTransforms.transform(0f))
                    spine.setSlotColorTransform("fish_in_bucket", ColorTransforms.transform(-1f))
                }
                // Track 0 advances in both the success branches.
                updateTrack1(0, dt)
            }
        }
    }

    override fun modeName(mode: Int): String {
        return when (mode) {
            CMD_SET_FISHERMAN -> "SKEL_FISHERMAN"
            CMD_FISHING_START -> "START_FISHING"
            CMD_FISHING_STOP -> "STOP_FISHING"
            CMD_IDLE_BASE -> "FISHING_IDLE"
            CMD_IDLE_SLEEP -> "FISHING_IDLE_SLEEP"
            CMD_FISHING_SUCCESS -> "FISHING_SUCCESS"
            CMD_FISHING_FAIL -> "FISHING_FAIL"
            else -> super.modeName(mode)
        }
    }

    override fun setState(mode: Int, subState: Int) {
        if (DebugFlags.enabled && isDebug()) {
            Log.i("===${actor.getName()}.setState(${modeName(mode)}, $subState)")
        }
        // Every state change first hides the fish and garbage and clears both glare attachments.
        // The new state then sets only what it needs.
        if (isSetUp) { // hide fish alpha
            setFishAlpha(0f)
            setGarbageAlpha(0f)
            spine.setAttachment("glare", "")
            spine.setAttachment("glare_in_bucket", "")
        }
        // states below 2000 are handled by the base scene
        if (mode < 2000) {
            super.setState(mode, subState)
            return
        }
        when (mode) {
            CMD_SET_FISHERMAN -> {
                // Loads the skeleton, re-checks the turn animations and starts the looping walk.
                // It also sets isSetUp, so later state changes reset the item slots.
                this.mode = mode
                trackAnims[0] = ""
                spine.setSkeleton("fisherman.skel")
                checkTurnAnimations()
                // set walking
                playAnimation(0, "walk_normal", true)
                isSetUp = true
                queueCommandWithDelay(3)
            }

            CMD_FISHING_START -> {
                setFacing(1)
                playAnimation(0, "fishing_start", false, false)
                this.mode = mode
            }

            CMD_FISHING_STOP -> {
                setFacing(2)
                playAnimation(0, "fishing_finish", false, false)
                this.mode = mode
            }

            CMD_IDLE_BASE -> {
                playAnimation(0, "fishing_idle", false, false)
                this.mode = mode
            }

            CMD_IDLE_SLEEP -> {
                playAnimation(0, "fishing_sleep_start", false, false)
                // The sleep start, idle and end clips go on track 0 in that order, with the fourth
                // argument false only for the start clip.
                playAnimation(0, "fishing_sleep_idle", false, true)
                playAnimation(0, "fishing_sleep_end", false, true)
                this.mode = mode
            }

            CMD_FISHING_SUCCESS -> {
                playAnimation(0, "fishing_success", false, false)
                // set item
                currentFish = fishItems.random(Random.Default)
                spine.setAttachment("fish", currentFish)
                if (currentFish == fishItems.last()) {
                    spine.setAttachment("glare", "fx_0003_glare_1")
                    spine.setAttachment("glare_in_bucket", "fx_0003_glare_1")
                } else {
                    spine.setAttachment("glare", "")
                    spine.setAttachment("glare_in_bucket", "")
                }
                setFishAlpha(1f)
                setFishAlpha(-1f)
                this.mode = mode
            }

            CMD_FISHING_FAIL -> {
                playAnimation(0, "fishing_fail", false, false)
                // set item
                val garbage = trashItems.random(Random.Default)
                // One random garbage item is attached to both garbage slots, so the two always
                // match.
                garbageSlots.forEach { spine.setAttachment(it, garbage) }
                setGarbageAlpha(1f)
                setGarbageAlpha(-1f)
                this.mode = mode
            }
        }
    }

    /**
     * All ids are 2000 or above, so setState handles them itself rather than passing them to the
     * base scene.
     */
    companion object {
        private const val CMD_SET_FISHERMAN = 2000
        private const val CMD_FISHING_START = 2001
        private const val CMD_FISHING_STOP = 2002
        private const val CMD_IDLE_BASE = 2003
        private const val CMD_IDLE_SLEEP = 2004
        private const val CMD_FISHING_SUCCESS = 2005
        private const val CMD_FISHING_FAIL = 2006

        private val garbageSlots = arrayOf("garbage", "garbage2").asList()
        private val trashItems = arrayOf("banka", "boot", "cola").asList()
        private val fishItems = arrayOf("fish_1", "fish_2", "fish_3", "gold_fish").asList()
    }
}
