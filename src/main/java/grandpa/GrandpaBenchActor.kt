/*
 * Drives the grandpa character's bench scene, in which he walks to a route node, sits, and plays
 * one of four stage-specific activities (sleeping, guitar, balalaika or reading) until time runs
 * out or rain starts, then gets up. Behaviour is a command queue: updateVisibility seeds the
 * walk-and-sit sequence, refillCommands tops the queue up with idle loops or the finishing
 * sequence, and each command reaches setState2, which picks the clip from animNames and starts or
 * stops the looping music. updateAnimation moves the body's height and depth for the bench modes
 * each frame. Timeline events (rain, tractor appear/disappear, dog bark, road warning, interaction
 * requests) and the grandma approach interrupt or reshape the queue through handleEvent.
 */
package grandpa

import app.landscape2.WalkingActor
import app.tasks.Sound
import core.DebugFlags
import core.Log
import events.EventBus
import app.grandma.GrandmaController
import yo.mood.MoodIndicatorController
import landscape.actor.SpineLandscapeActor
import rs.lib.mp.gl.actor.PhysicsActor
import kotlin.math.exp

class GrandpaBenchActor(
    controller: VillageHorseBehavior,
    actor: SpineLandscapeActor,
    private val stage: Int,
    mood: MoodIndicatorController,
    variant: Int = 0
) : GrandpaScene(
    "grandpa_bench",
    controller,
    actor,
    variant
), EventBus.EventListener {
    private val mood: MoodIndicatorController = mood
    /**
     * Index into this array is the ACTION subState, so setState2 plays animNames[subState] and
     * every ACTION command must use an index from 0 to 26.
     */
    private val animNames = arrayOf<String>(
        "bench/bench_sit",
        "bench/bench_idle_1",
        "bench/bench_idle_2",
        "bench/bench_idle_3",
        "bench/bench_idle_apple",
        "bench/bench_idle_feed_chicken",
        "bench/bench_sleep_start",
        "bench/bench_sleep_finish",
        "bench/bench_sleep",
        "balalayika/balalayka",
        "balalayika/balalayka_start",
        "balalayika/balalayka_finish",
        "guitar/guitar_start",
        "guitar/guitar_finish",
        "guitar/guitar",
        "guitar/guitar2",
        "reading/book_start",
        "reading/book_finish",
        "reading/book_idle",
        "reading/reaction_fear",
        "reading/reaction_surprise",
        "reading/reaction_thought",
        "reading/leaf_through",
        "bench/bench_sleep_reaction",
        "bench/bench_sleep_reaction2",
        "bench/bench_sleep_reaction3",
        "bench/bench_sleep_reaction4"
    )
    /**
     * Starts true so book_fall cannot fire until setState2 enters MODE_BOOK_FEAR and clears it; it
     * then fires once per fear clip.
     */
    private var bookFallFired: Boolean = true
    /**
     * At most one looping music sound at a time; it is reused while set and cleared by finishing
     * clips, rain-free resets and onReset.
     */
    private var musicSound: Sound? = null
    /**
     * Once set, refillCommands stops queueing idle loops and queues the stage's finishing sequence
     * instead.
     */
    private var rainStarted: Boolean = false

    init {
        directionMode = 1
        gravityOn = false
        speedMul = 0.65f
        // Grandma is a neighbour so separateFromNeighbors keeps the two apart while he sits.
        neighbors.add(villageLandscape.grandmaActor)
    }

    protected override fun onReset() {
        // The music is stopped before the base reset so no looping sound outlives the scene.
        val sound = musicSound
        if (sound != null) {
            sound.stop()
        }
        musicSound = null
        rainStarted = false
        super.onReset()
        timeline.cancel("music_play")
        timeline.removeListener(this)
    }

    override fun getFlipAnimation(walkAnim: String, doFlip: Boolean): String? {
        // Only the sit clip gets the special "rotation/0" flip, and null when no flip is wanted;
        // all other clips use the base rule.
        return if (walkAnim == this.animNames[0]) {
            if (doFlip) "rotation/0" else null
        } else {
            super.getFlipAnimation(walkAnim, doFlip)
        }
    }

    protected override fun getTransitionDuration(cur: String, next: String): Float {
        return when {
            // Repeating the sit clip blends in 0.1, and switching into the apple idle cuts with no
            // blend.
            cur == next && cur == this.animNames[0] -> 0.1f
            next == this.animNames[4] -> 0.0f
            else -> {
                super.getTransitionDuration(cur, next)
            }
        }
    }

    override fun refillCommands() {
        // Time on the bench is 30 for stage 2 and 180 for the other stages, compared against
        // elapsedTime.
        val sit: Float = if (stage == 2) 30.0f else 180.0f
        if (!rainStarted && elapsedTime <= sit) {
            var count2: Int
            val count4: Int
            var fromIndex: Int
            val from: Int
            val from2: Int
            when (stage) {
                0 -> {
                    // One draw in five starts a sleep: sleep_start, then the sleep loop, then
                    // sleep_finish; otherwise one idle clip from index 1 upward.
                    if (lazyRandom.nextInt(5) == 0) {
                        addCmd(MODE_ACTION, 6)
                        count4 = lazyRandom.nextInt(8, 12)
                        fromIndex = 0
                        // The do-while runs count4 + 1 times because fromIndex counts from 0 up to
                        // count4 inclusive; a draw of 8 queues nine sleep loops.
                        if (count4 >= 0) {
                            do {
                                addCmd(MODE_ACTION, 8)
                            } while (fromIndex != count4 && ++fromIndex != -1)
                        }
                        addCmd(MODE_ACTION, 7)
                    } else {
                        addCmd(MODE_ACTION, lazyRandom.nextInt(1, 5))
                    }
                }

                1 -> {
                    // from + 12 maps the draw onto the guitar loop indices, so a draw of 2 gives
                    // 14 (guitar) and 3 gives 15 (guitar2); the same clip repeats from2 + 1 times.
                    from = lazyRandom.nextInt(2, 4)
                    from2 = lazyRandom.nextInt(2, 5)
                    fromIndex = 0
                    if (from2 >= 0) {
                        do {
                            addCmd(MODE_ACTION, from + 12)
                        } while (fromIndex != from2 && ++fromIndex != -1)
                    }
                }

                2 -> {
                    // Queues count2 + 1 balalaika loops (index 9); a draw of 2 gives three.
                    count2 = lazyRandom.nextInt(2, 5)
                    fromIndex = 0
                    if (count2 >= 0) {
                        do {
                            addCmd(MODE_ACTION, 9)
                        } while (fromIndex != count2 && ++fromIndex != -1)
                    }
                }

                3 -> {
                    count4 = lazyRandom.nextInt(7, 10)
                    fromIndex = 0
                    if (count4 >= 0) {
                        do {
                            addCmd(MODE_ACTION, 18)
                            addCmd(MODE_ACTION, 22)
                            // Each reading round is book_idle plus leaf_through, then a 1-in-16
                            // fear reaction, 2-in-16 thought, 2-in-16 surprise, and no reaction
                            // for the other 11 values.
                            when (lazyRandom.nextInt(16)) {
                                0 -> {
                                    this.addCmd(MODE_BOOK_FEAR)
                                }
                                3,4 -> {
                                    addCmd(MODE_ACTION, 21)
                                }
                                1,2 -> {
                                    addCmd(MODE_ACTION, 20)
                                }

                            }
                        } while (fromIndex != count4 && ++fromIndex != -1)
                    }
                }
            }
        } else {
            // Each stage ends with its own finishing clip (sleep, guitar, balalaika or book)
            // before getting up, so the props are put away first.
            when (stage) {
                0 -> {
                    addCmd(MODE_ACTION, 7)
                }

                1 -> {
                    addCmd(MODE_ACTION, 13)
                }

                2 -> {
                    addCmd(MODE_ACTION, 11)
                }

                3 -> {
                    addCmd(MODE_ACTION, 17)
                }
            }
            addCmd(MODE_GETUP, 0)
            addCmd(14, 2)
            addCmd(18)
            addCmd(500, 0)
            addCmd(5, 0)
        }
    }

    // Queued idle and loop actions that can be dropped when rain starts.
    private fun isActionTrigger(result: Pair<*, *>): Boolean {
        // Only the idle and loop clips match; start and finish clips such as 7, 11, 13 and 17 do
        // not, so a finishing clip already queued survives rain. result.first must be a Number or
        // the cast throws.
        val subState = result.second
        return (result.first as Number).toInt() == MODE_ACTION && subState is Int &&
            (subState in 0..5 || subState in listOf(8, 9, 14, 15, 18, 19, 20))
    }

    protected override fun shouldPlayHead(baseAnim: String): Boolean {
        // Sleep, book and reaction clips keep the head still, since the body clip itself animates
        // it.
        return if (!listOf(
                this.animNames[6],
                this.animNames[7],
                this.animNames[8],
                this.animNames[18],
                this.animNames[19],
                this.animNames[20],
                this.animNames[21],
                this.animNames[23],
                this.animNames[24],
                this.animNames[25],
                this.animNames[26]
            ).contains(baseAnim)
        ) {
            super.shouldPlayHead(baseAnim)
        } else false
    }

    protected override fun updateAnimation(elapsed: Long) {
        super.updateAnimation(elapsed)
        // elapsed is in milliseconds; the easing below works in seconds.
        val elapsedSec = elapsed / 1000.0f
        when (mode) {
            MODE_SIT, MODE_GETUP, MODE_ACTION -> {
                this.simpleStateUpdate(0, elapsedSec)
                separateFromNeighbors(elapsedSec)
                // Depth follows the closest route-graph point plus 1 so he stays drawn in front of
                // the path at his spot.
                actor.worldZ = routeGraph.closestPoint(position).values[1] + 1.0f
                // Height eases toward the seated level while sitting and back to the ground on getting up.
                when (mode) {
                    MODE_SIT -> {
                        // Eases exponentially toward -10: from 0 with a 0.5 s frame, 10·e^-1 ≈
                        // 3.68 gives about -6.32.
                        actor.worldY = (actor.worldY + 10.0f) * exp(-elapsedSec * 2.0f) - 10.0f
                    }

                    MODE_GETUP -> {
                        // Decays toward 0 the same way, so getting up lifts him back to ground
                        // height.
                        actor.worldY = actor.worldY * exp(-elapsedSec * 2.0f)
                    }

                    else -> {
                        actor.worldY = -10.0f
                    }
                }
            }

            MODE_BOOK_FEAR -> {
                val trackEntry = tracks[0]
                // 121/30 ≈ 4.03 s into the fear clip, the book_fall event fires once, guarded by
                // bookFallFired.
                if (!bookFallFired && trackEntry != null && trackEntry.getTrackTime() >= 121.0f / 30.0f) {
                    bookFallFired = true
                    timeline.dispatch(EventBus.Event("book_fall", this))
                }
                this.simpleStateUpdate(0, elapsedSec)
                separateFromNeighbors(elapsedSec)
                actor.worldZ = routeGraph.closestPoint(position).values[1] + 1.0f
            }
        }
        // The music follows his position each frame while it plays.
        if (musicSound != null) {
            this.positionSound(musicSound as Sound)
        }
    }

    protected override fun onApproach(data: ApproachData) {
        val cachedActor = data.getCachedActor() ?: error("Required value was null.")
        // Only grandma's approach reacts; the approach is registered at distance 100 in
        // updateVisibility.
        if (cachedActor.getName() == "grandma") {
            startActionSequence(cachedActor)
        }
    }

    private fun startActionSequence(actor: PhysicsActor) {
        // Only while sleep_start or the sleep loop is on track 0: he looks at the actor, drops the
        // queue, finishes sleeping and idles three times.
        if (listOf(animNames[6], animNames[8]).contains(trackAnims[0])) {
            setHeadVariation(HeadTurnMode.TARGET, actor, 8000)
            clearCommands()
            addCmd(MODE_ACTION, 7)
            addCmd(MODE_ACTION, 1)
            addCmd(MODE_ACTION, 1)
            addCmd(MODE_ACTION, 1)
            addCmd(3)
        }
    }

    protected override fun updateVisibility() {
        addCmd(1001, 0)
        addCmd(1002, 0)
        val offsetX = villageLandscape.seatOffsets.getActorOffset(actor)
        // Without flag 1 he walks to route node 34 with his seat offset; with it he is placed
        // there directly, skipping the walk.
        if (!this.hasFlag(1)) {
            addCmd(18)
            addCmd(501)
            if (mood.tryGrandpaStretch() && !this.hasAnyHandItem()) {
                addCmd(1009, 0)
            }
            addCmd(12, offsetX)
            addCmd(11, 34)
        } else {
            val point = routeGraph.getNode(34).point
            actor.worldX = point.values[0] + offsetX
            actor.worldZ = point.values[1]
        }
        addCmd(MODE_SIT, 0)
        // Stage 0 has no start clip because its sleep and idles are queued by refillCommands.
        when (stage) {
            1 -> {
                addCmd(MODE_ACTION, 12)
            }

            2 -> {
                addCmd(MODE_ACTION, 10)
            }

            3 -> {
                addCmd(MODE_ACTION, 16)
            }
        }
        // The base update runs after the sit commands are queued and before the listeners and
        // approach are registered.
        super.updateVisibility()
        timeline.addListener("rain", this)
        timeline.addListener("appear", this)
        timeline.addListener("disappear", this)
        timeline.addListener("dog_bark", this)
        timeline.addListener("beware_road", this)
        timeline.addListener("interaction_request", this)
        addApproach(ApproachData("grandma", distance = 100.0f))
    }

    override fun setState2(mode: Int, subState: Int) {
        if (DebugFlags.enabled && isDebug()) {
            Log.i("===" + actor.getName() + ".setState(" + modeName(mode) + ", " + subState + ")")
        }
        // Modes below 2000 belong to the base class; the bench modes start at MODE_SIT.
        if (mode < MODE_SIT) {
            super.setState2(mode, subState)
            return
        }
        this.mode = mode
        this.subState = subState
        when (mode) {
            MODE_SIT -> {
                // mode - MODE_SIT is 0 here, so this plays bench_sit.
                playAnimation(0, this.animNames[mode - MODE_SIT], false)
            }

            MODE_GETUP -> {
                playAnimation(0, this.animNames[0], false, false, true)
            }

            MODE_ACTION -> {
                // The balalaika and guitar start clips announce music_play on the timeline.
                if (this.subState == 10 || this.subState == 12) {
                    timeline.dispatch(EventBus.Event("music_play", this, null, true))
                }
                // The guitar loop clips 14 and 15 share one sound, started only if none is
                // playing, so repeated loop commands do not stack sounds.
                if (musicSound == null && this.subState in 14..15) {
                    musicSound = playSoundByName("village_guitar_loop.ogg", true)
                } else if (musicSound == null && this.subState == 9) {
                    musicSound = playSoundByName("balalaika.ogg", true)
                } else if (this.subState == 13 || this.subState == 11) {
                    timeline.cancel("music_play")
                    val sound = musicSound
                    if (sound != null) {
                        sound.stop()
                    }
                    musicSound = null
                }
                playAnimation(0, this.animNames[this.subState], false)
            }

            MODE_BOOK_FEAR -> {
                // Rearms the one-shot book_fall check in updateAnimation.
                bookFallFired = false
                playAnimation(0, this.animNames[19], false)
            }
        }
    }

    protected override fun getSpeedFactor(track: Int, name: String): Float {
        // All bench clips ignore the actor's speed scale by dividing it back out.
        return if (name in this.animNames) 1.0f / speedScale else super.getSpeedFactor(track, name)
    }

    override fun modeName(mode: Int): String {
        when (mode) {
            MODE_SIT -> {
                return "SIT"
            }

            MODE_GETUP -> {
                return "GETUP"
            }

            MODE_ACTION -> {
                return "ACTION"
            }

            MODE_BOOK_FEAR -> {
                return "BOOK_FEAR"
            }
        }
        return super.modeName(mode)
    }

    override fun onEvent(e: Any) {
        // Every event is cast to EventBus.Event; only the names registered in updateVisibility
        // arrive here.
        handleEvent(e as EventBus.Event)
    }

    fun handleEvent(event: EventBus.Event) {
        when (event.name) {
            "rain" -> {
                // Queued loops are dropped, and from the next refill only the finishing sequence
                // is queued.
                rainStarted = true
                removeCmd(predicate = { r: Any? ->
                    this.isActionTrigger(
                        r as Pair<*, *>
                    )
                })
                addCmd(9, 0)
                return
            }

            "appear" -> {
                val fieldActor = (event.sender as? WalkingActor)
                        ?: error("Required value was null.")
                // Only the tractor draws his gaze, and disappear releases it only if he is still
                // looking at that tractor.
                if (fieldActor.actor.getName() == "tractor") {
                    setHeadVariation(HeadTurnMode.TARGET, fieldActor.actor)
                }
                return
            }

            "disappear" -> {
                val fieldActor = (event.sender as? WalkingActor)
                        ?: error("Required value was null.")
                if (fieldActor.actor.getName() == "tractor" && headTarget == fieldActor.actor) {
                    setHeadVariation(HeadTurnMode.RANDOM)
                }
                return
            }

            "dog_bark", "beware_road" -> {
                // A dog bark or road warning wakes him like grandma's approach, using the sender's
                // actor as head target.
                startActionSequence(
                    (event.sender as? WalkingActor)?.actor ?: error("Required value was null.")
                )
                return
            }

            "interaction_request" -> {
                val requestActor = (event.sender as? WalkingActor) ?: error("Required value was null.")
                val script = requestActor.actor.script ?: error("Required value was null.")
                // He answers 1 only when grandma, with a cow mood active, asks while he is in
                // sleep_start (6) or the sleep loop (8); every other request gets 0. The sender
                // must be a WalkingActor with a script, or this throws.
                val approaching = requestActor.actor == villageLandscape.grandmaActor && script is GrandmaController && script.isCowMoodActive
                if (approaching && mode == MODE_ACTION && (subState == 6 || subState == 8)) {
                    timeline.dispatch(EventBus.Event("interaction_response", this, 1))
                } else {
                    timeline.dispatch(EventBus.Event("interaction_response", this, 0))
                }
            }
        }
    }

    companion object {
        /**
         * Bench modes are numbered from 2000 so setState2 can send lower modes to the base class.
         */
        private const val MODE_SIT: Int = 2000
        private const val MODE_GETUP: Int = 2001
        private const val MODE_ACTION: Int = 2002
        private const val MODE_BOOK_FEAR: Int = 2003
    }
}
