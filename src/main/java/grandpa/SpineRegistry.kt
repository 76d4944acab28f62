/*
 * Runs a snowman-building scene in which the actor reaches a spot near route node 9, builds the
 * snowman in three parts, watches it appear and jumps for joy. A separate snowman skeleton plays
 * the matching build clips alongside. onSetup loads that skeleton when none is held. onInit ends
 * the scene at once if a "snowman_spn" child already exists and flag 2 is unset, and otherwise
 * queues the full command sequence. updateAnimation waits for the skeleton to load in mode 2001
 * and steps through build stages in mode 2000. Finishing stage 2 or later attaches the skeleton to
 * the landscape and records the build time in the landscape's custom JSON.
 */
package grandpa

import util.RandomUtils
import landscape.actor.SpineLandscapeActor
import util.NameHashes
import geom.Vector2
import rs.lib.mp.json.JsonHelper
import rs.lib.mp.spine.SpineObject
import core.DebugFlags
import core.Log
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.mood.MoodIndicatorController
import kotlinx.serialization.json.JsonObject

class SpineRegistry private constructor(
    controller: VillageHorseBehavior,
    actor: SpineLandscapeActor,
    private val mood: MoodIndicatorController,
    i: Int
): GrandpaScene("grandpa_snowman", controller, actor, i) {
    /**
     * Computed once at construction from speedScale.
     */
    private val inverseScale = 1f / speedScale

    private var spineObject: SpineLandscapeActor? = null

    private fun getSpine(): SpineObject? = spineObject?.spineObject

    /**
     * Set when the snowman is complete, or when an existing one is found. It stops onReset from
     * disposing the skeleton.
     */
    private var finished: Boolean = false

    init {
        directionMode = 1
    }

    /**
     * Called when a 2000 stage's wait ends. Stages 0 and 1 do nothing. Stage 2 starts the
     * head-turn loop, faces direction 2 and sets state 3. Stage 2 and every later stage mark the
     * scene finished, attach the skeleton and save the timestamp.
     */
    private fun advanceState() {
        if (subState == 2) {
            // Throws if stage 2 ends while no skeleton is held.
            val obj = getSpine() ?: throw IllegalStateException("Required value was null.")
            playHeadTurn(obj)
            setFacing(2)
            setState(3)
        }
        if (subState < 2) return
        finished = true
        villageLandscape.attachSpine(getSpine())
        saveTimestamp()
    }

    private fun saveTimestamp() {
        // Stores the current moment's gmt under "snowman_build_timestamp". checkNotNull throws
        // IllegalStateException when the landscape has no info.
        val gmt = landscapeView.context.moment.gmt
        val info: LandscapeInfo = checkNotNull(landscape.landscapeInfoOrNull)
        val json = JsonHelper.toMap(info.customJson)
        JsonHelper.putLong(json, "snowman_build_timestamp", gmt)
        info.customJson = JsonObject(json)
        info.apply()
    }

    override fun onTap() {
        addCmd(5)
    }

    override fun onReset() {
        super.onReset()
        if (!finished) {
            // An unfinished snowman is disposed, so no half-built skeleton is left behind.
            spineObject?.dispose()
        }
    }

    override fun onInit() {
        val f = rootSprite
        val nameHash = NameHashes.hash("snowman_spn")
        // Replaces any held skeleton with the child whose name hash matches, or with null if none
        // does.
        spineObject = f.children.firstOrNull { it.nameHash == nameHash } as? SpineLandscapeActor
        if (spineObject != null && !hasFlag(2)) {
            finished = true
            finish()
            return
        }
        // Offset from node 9. Command 12 receives its x truncated toward zero, -124, and command
        // 13 receives 0.
        val k = Vector2(-124.99999f, 0.0f)
        addCmd(1001)
        addCmd(1002)
        // With flag 1 the actor is placed at node 9 plus k directly; otherwise it walks there
        // through commands 12, 13 and 11.
        if (hasFlag(1)) {
            val r = routeGraph.getNode(9).position.add(k)
            actor.worldX = r.coords()[0]
            actor.worldZ = r.coords()[1]
            setFacing(1)
        } else {
            addCmd(18)
            addCmd(501)
            if (mood.tryGrandpaStretch() && !isStretchSuppressed()) {
                addCmd(1009)
            }
            addCmd(12, k.coords()[0].toInt())
            addCmd(13, k.coords()[1].toInt())
            addCmd(11, 9)
        }
        // Command 2001 waits for the skeleton to load. Stages 0 to 3 then build and reveal the
        // snowman, stage 4 (the joy jump) runs three times, and the remaining commands end the
        // scene.
        addCmd(2001)
        addCmd(2000, 0)
        for (param in 1..3) {
            addCmd(2000, param)
        }
        repeat(3) { addCmd(2000, 4) }
        addCmd(14, 2)
        addCmd(18)
        addCmd(500)
        addCmd(5)
        super.onInit()
        spine.useCulling = false
    }

    override fun updateAnimation(l: Long) {
        super.updateAnimation(l)
        val f1 = l / 1000f
        when (mode) {
            2000 -> simpleStateUpdateWait(0, f1) {
                advanceState()
            }

            2001 -> {
                val spine = getSpine()
                // Stays in 2001 each frame until the skeleton exists and is loaded.
                if (spine == null || !spine.isLoaded()) return

                setState(3)
            }
        }
    }

    override fun getSpeedFactor(
        i: Int,
        name: String
    ): Float {
        // Every actor clip of this scene gets 1/speedScale.
        if (snowmanAnimations.contains(name)) {
            return inverseScale
        }
        return super.getSpeedFactor(i, name)
    }

    override fun onSetup() {
        super.onSetup()
        if (spineObject == null) {
            // The load callback starts the blink loop. The name set below is the one onInit
            // searches for by hash.
            val f = loadSkeleton("snowman", "idle", 1.0f) {
                addSpine(it)
            }
            spineObject = f
            f?.name = "snowman_spn"
        }
    }

    override fun setState2(
        i1: Int,
        i2: Int
    ) {
        if (DebugFlags.DEBUG && isDebug()) {
            Log.i("===" + actor.name + ".setState(" + modeName(i1) + ", " + i2 + ")")
        }
        if (i1 < 2000) {
            super.setState2(i1, i2)
            return
        }
        mode = i1
        subState = i2
        if (i1 == 2000) {
            // The actor stands still during every build stage.
            val l = velocityValue
            l.values()[0] = 0.0f
            l.values()[1] = 0.0f
            l.values()[2] = 0.0f

            playAnimation(0, snowmanAnimations[subState], false)
            // Stages 0 to 3 also drive the skeleton on track 0: part_1, part_2, part_3, then
            // snow_appear. Stage 4 animates only the actor.
            if (subState < 4) {
                spineObject?.isVisible = true
                getSpine()?.useCulling = false

                if (subState == 0) {
                    // At stage 0 the skeleton copies the actor's scale, position and direction,
                    // with worldZ 1 higher.
                    spineObject?.scale = actor.scale
                    spineObject?.worldX = actor.worldX
                    spineObject?.worldY = actor.worldY
                    spineObject?.worldZ = actor.worldZ + 1f
                    spineObject?.direction = actor.direction
                }

                getSpine()?.setAnimation(0, shortAnimations[subState], false)
            }
        }
    }

    companion object {
        private val snowmanAnimations = arrayOf("snowman/part_1", "snowman/part_2", "snowman/part_3", "mini_scene/look_in_the_sky", "joy/joy_jump")
        private val shortAnimations = arrayOf("part_1", "part_2", "part_3", "snow_appear", "eye/blink", "head/to_left", "head/to_right")

        /**
         * Queues eye/blink on track 1 after a random 1.5 to 4 s delay, and on completion queues it
         * again, so the loop never ends.
         */
        fun playJump(spineObject: SpineObject) {
            val n = RandomUtils.randomFloat(1.5f, 4.0f)
            spineObject.state.addAnimation(1, shortAnimations[4], false, n).runOnComplete {
                repeatJump(spineObject)
            }
        }

        private fun repeatJump(it: SpineObject) {
            playJump(it)
        }

        fun playHeadTurn(spineObject: SpineObject) {
            val n = RandomUtils.randomFloat(4f, 6f)
            val current = spineObject.state.getCurrent(2)
            val s = current?.animationName
            // Alternates sides on track 2: if head/to_right is current, head/to_left is queued;
            // otherwise, including when there is no entry, head/to_right is queued. Each turn
            // waits 4 to 6 s, then repeats.
            val headAnim = shortAnimations[if (s == shortAnimations[6]) 5 else 6]
            spineObject.state.addAnimation(2, headAnim, false, n).runOnComplete {
                repeatHead(spineObject)
            }
        }

        private fun repeatHead(it: SpineObject) {
            playHeadTurn(it)
        }

        /** Shows [spineObject] as a finished snowman: its last build part played to the end. */
        fun setupObject(spineObject: SpineObject) {
            val entry = spineObject.state.setAnimation(0, shortAnimations[2], false)
            entry.setTrackTime(entry.trackDuration)
        }

        /** Starts the finished snowman's blinking and head turns. */
        fun startObject(spineObject: SpineObject) {
            playJump(spineObject)
            playHeadTurn(spineObject)
        }

        private fun addSpine(it: SpineLandscapeActor) {
            // Starts the blink loop as soon as the loaded skeleton is handed over.
            playJump(it.spineObject)
        }
    }
}
