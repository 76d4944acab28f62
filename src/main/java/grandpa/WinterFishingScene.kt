/*
 * Runs a grandpa winter-fishing scene as a custom action mode 2000, where each sub-state plays the
 * matching entry of the animation list. updateVisibility queues the opening sub-states, and
 * refillCommands keeps queuing idle rounds that end in success or fail, or the finish sequence
 * once elapsed time passes 180. setState2 clears the fish, garbage and glare attachments before it
 * picks a caught item. updateAnimation then tints a gold fish and its glare while the success clip
 * plays. onSetup loads a separate bucket actor that the scene later removes or poses.
 */
package grandpa

import d6.ColorHelper
import color.ColorTransforms
import landscape.actor.SpineLandscapeActor
import math.MathUtils
import gl.Color4
import geom.Vector2
import rs.lib.mp.spine.SpineTrackEntry
import core.DebugFlags
import core.Log

class WinterFishingScene private constructor(controller: VillageHorseBehavior, actor: SpineLandscapeActor, index: Int) : GrandpaScene(
    "grandpa_winter_fishing", controller, actor, index
) {
    companion object {
        /**
         * The last entry is the gold fish, which updateAnimation and setState2 treat specially by
         * comparing against fishTypes.last().
         */
        private val fishTypes = listOf("fish_1", "fish_2", "fish_3", "gold_fish")
        private val trashItems = listOf("banka", "boot", "cola")
    }

    /**
     * Indexed by sub-state in setState2, so the order must match the sub-state numbers used in
     * addCmd(2000, n): 0 start through 6 fail.
     */
    private val animationNames = arrayOf(
        "winter_fishing/start",
        "winter_fishing/drill_hole",
        "winter_fishing/start_2",
        "winter_fishing/finish",
        "winter_fishing/idle",
        "winter_fishing/success",
        "winter_fishing/fail"
    )

    /**
     * Returned by getSpeedFactor for every animation in the list above, so these clips play at the
     * reciprocal of speedScale.
     */
    private var frameDuration = 1f / speedScale
    private var caughtItem = ""

    init {
        setDirectionMode(1)
    }

    override fun getTransitionDuration(cur: String, next: String): Float {
        // Start, success and fail switch in with a zero-length transition, and every other pair
        // uses the base duration.
        val fastAnimations = listOf(animationNames[0], animationNames[5], animationNames[6])
        if (fastAnimations.contains(next)) {
            return 0f
        }
        return super.getTransitionDuration(cur, next)
    }

    override fun refillCommands() {
        // Past 180 seconds the scene queues the finish sub-state and the closing commands instead
        // of another fishing round.
        if (getElapsedTime() > 180f) {
            addCmd(2000, 3)
            addCmd(14, 2)
            addCmd(18)
            addCmd(500)
            addCmd(5)
        } else {
            // nextInt(1, 3) yields 1 or 2, and the inclusive range 0..attempts runs attempts + 1
            // times, giving 2 or 3 idle rounds.
            val attempts = lazyRandom.nextInt(1, 3)
            for (i in 0..attempts) {
                addCmd(2000, 4)
            }
            // One chance in three ends the round in fail (6); otherwise it ends in success (5).
            if (lazyRandom.nextInt(3) == 0) {
                addCmd(2000, 6)
            } else {
                addCmd(2000, 5)
            }
        }
    }

    override fun modeName(mode: Int): String {
        return if (mode == 2000) "ACTION" else super.modeName(mode)
    }

    override fun updateVisibility() {
        addCmd(1001)
        addCmd(1002)

        // With flag 1 set, the actor is placed directly at route node 18's position; otherwise
        // commands 18 and 501 are queued instead.
        if (hasFlag(1)) {
            val point = getRouteGraph().getNode(18).position()
            actor.worldX = point.values()[0]
            actor.worldZ = point.values()[1]
        } else {
            addCmd(18)
            addCmd(501)
        }
        addCmd(14, 40)
        addCmd(502, 0)
        addCmd(2000, 0)
        addCmd(2000, 1)
        addCmd(2000, 2)

        tweenPose(1, 1, "bucket",
            null, 0f, 1f, Vector2(0f, -40f))

        super.updateVisibility()
    }

    override fun updateAnimation(dt: Long) {
        super.updateAnimation(dt)
        val dtSec = dt / 1e3f

        if (mode == 2000) {
            // Tint the caught gold fish and its glare while it is shown
            if (subState == 5 && this.caughtItem == fishTypes.last()) {
                // 185/30 is about 6.17 s of track time, after which the fish and glare colours are
                // no longer set.
                val fishEndSec = 185f / 30f
                val trackEntry = SpineTrackEntry.Companion
                val track0 = getTracks()[0] ?: error("Required value was null.")

                val fishAlpha = ColorHelper.computeAlpha(getElapsedTime(), 60f, 0.5f)

                val colorFish = ColorTransforms.copy(spine.requestColorTransform())
                landscapeView.context.computeColorTransform(
                    colorFish,
                    actor.distanceMeters,
                    "light")
                val fishColor = ColorTransforms.multiply(colorFish, Color4(1f, 1f, 1f, fishAlpha))

                val trackTimeSec = track0.getTrackTime()

                if (trackTimeSec < fishEndSec) {
                    val glareColor = ColorTransforms.multiply(fishColor, Color4(1f, 1f, 1f, 0.75f))
                    spine.setSlotColorTransform("fish", fishColor, true)
                    spine.setSlotColorTransform("fx_0003_glare_3", glareColor, true)
                }

                val glareFadeIn = 64f / 30f
                val glareFadeOut = 213f / 30f
                // The glare factor ramps smoothly from 0 at about 2.13 s (64/30) to 1 at 7.1 s
                // (213/30) of track time.
                val glareFactor = MathUtils.smoothStep(trackTimeSec, glareFadeIn, glareFadeOut)

                val backColorMatrix = spine.requestColorTransform()
                val backColorEffect = Color4(1f, 0.9f, 0.3f, fishAlpha * glareFactor * 0.5f)
                landscapeView.context.computeColorTransform(backColorMatrix, actor.distanceMeters, "ground")
                // The yellow tint is added scaled by its own alpha. With fishAlpha and glareFactor
                // both at 1, alpha is 0.5, so red gains 0.5, green 0.45 and blue 0.15.
                backColorMatrix[0] = backColorMatrix[0] + backColorEffect.values[0] * backColorEffect.values[3]
                backColorMatrix[1] = backColorMatrix[1] + backColorEffect.values[1] * backColorEffect.values[3]
                backColorMatrix[2] = backColorMatrix[2] + backColorEffect.values[2] * backColorEffect.values[3]
                spine.applyColorTransform()
            }
            simpleStateUpdateWait(0, dtSec) {
                if (subState == 3) {
                    tweenPose(1, 1, "bucket", null, 0f, 1f, Vector2(0f, -40f))
                }
            }
        }
    }

    override fun getSpeedFactor(track: Int, name: String): Float {
        if (name in animationNames) return frameDuration
        return super.getSpeedFactor(track, name)
    }

    override fun onSetup() {
        super.onSetup()

        val item = SpineLandscapeActor(landscapeView)
        item.setVisible(false)
        item.setName("bucket")
        item.assetName = "grandpa"
        item.folderPath = "grandpa"
        item.extraFiles = arrayOf("bucket.skel")
        item.animationName = "animation"
        item.setScale(1f)
        // Loading finishes asynchronously, so the landscape may already be disposed by then; in
        // that case the bucket is disposed instead of added to the container.
        item.load { _, _ ->
            if (!getVillageLandscape().disposed) {
                getVillageLandscape().getContainer().addChild(item)
            } else {
                item.dispose()
            }
        }
    }

    override fun setState2(mode: Int, subState: Int) {
        if (DebugFlags.enabled && isDebug()) Log.i("===${actor.getName()}.setState(${modeName(mode)}, $subState)")

        // The attachments are cleared on every state change, so a fish, garbage item or glare
        // never carries over into the next state.
        spine.setAttachment("garbage", "")
        spine.setAttachment("fish", "")
        spine.setAttachment("fx_0003_glare_3", "")

        // Modes below 2000 belong to the base scene and are handed to it unchanged.
        if (mode < 2000) {
            super.setState2(mode, subState)
            return
        }

        this.mode = mode
        this.subState = subState

        if (mode == 2000) {
            setAnimation(0, animationNames[subState], false)
            when (subState) {
                // Sub-state 0 is the start animation, and the bucket item is removed when it
                // begins.
                0 -> removeItem("bucket")
                5 -> {
                    this.caughtItem = fishTypes.random()
                    spine.setAttachment("fish", this.caughtItem)

                    if (caughtItem == fishTypes.last()) {
                        // Only the gold fish gets the glare attachment, which updateAnimation then
                        // tints.
                        spine.setAttachment("fx_0003_glare_3", "fx_0003_glare_1")
                    }
                }
                6 -> spine.setAttachment("garbage", trashItems.random())
            }
        }
    }
}
