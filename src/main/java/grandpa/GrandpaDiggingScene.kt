/*
 * Drives a grandpa character through a digging routine by queueing numbered commands. States from
 * 2000 up become Spine animations, movement and item attachments, and lower states go to the base
 * scene. updateVisibility picks a start node and queues the walk-in. refillCommands keeps queueing
 * digging or leaving steps based on the per-instance startMode, elapsed time and rain. setState2
 * starts each state and updateAnimation advances it every frame, while a second skeleton loaded in
 * onSetup shows the hole and oil jet beside the actor and fades once a deep dig ends.
 */
package grandpa

import yo.mood.MoodIndicatorController
import events.EventBus
import geom.Vector2
import kotlin.math.abs
import kotlin.math.sqrt
import landscape.actor.SpineLandscapeActor
import rs.lib.mp.spine.SpineObject
import core.DebugFlags
import core.Log
import math.MathUtils

class GrandpaDiggingScene(controller: VillageHorseBehavior, actor: SpineLandscapeActor, private val mood: MoodIndicatorController, startState: Int = 0) : GrandpaScene("grandpa_digging", controller, actor, startState),
  EventBus.EventListener {
  /**
   * Indices into this array are used throughout: state 2000 plays index 0, state 2002 plays index
   * 2, and state 2004 plays the index given as its subState, so 2004 with 16 plays
   * mini_scene/forgot_something. Reordering entries changes every such lookup.
   */
  private val animationNames = arrayOf("diging/dig", "diging/dig_start2", "diging/dig_treasure", "diging/dig_finish2", "diging/rotation", "diging/dig_sweat",
  "diging/dig_hole", "diging/throw_out_oil", "diging/throw_out_shovel", "diging/throw_out_treasure", "diging/climb_out", "diging/climb_out_shovel", "diging/climb_out_treasure",
  "diging/hole_shovel", "diging/hole_treasure", "mini_scene/scratch_head", "mini_scene/forgot_something")
    /**
     * Set by the rain event; makes refillCommands queue the leaving sequence and ends any running
     * 2000 dig.
     */
    private var rainStarted = false
    /**
     * These flags mirror what is attached, so the set functions below can skip repeated attach or
     * remove calls.
     */
    private var shovelInHand: Boolean = false
    private var shovelOnGround: Boolean = false
    private var chestShown: Boolean = false
    /**
     * Set once a deep-dig or treasure wait ends; from then on updateAnimation fades the second
     * skeleton.
     */
    private var digFinished: Boolean = false

    /**
     * Animations of the second skeleton loaded in onSetup.
     */
    private val extraAnimationNames = arrayOf("dig_hole", "idle", "oil_jet")
    private var diggingActor: SpineLandscapeActor? = null
    /**
     * Route node chosen in updateVisibility, 36 or 20; reused as the exit target in every leaving
     * sequence.
     */
    private var startVariant = 0
    /**
     * Chosen once per instance, 0 or 1: mode 0 digs lines batch after batch, mode 1 digs one line,
     * then a deep hole, then leaves.
     */
    private val startMode = lazyRandom.nextInt(2)

    init {
        directionMode = 1
        setDirectionLocked(true)
    }

    companion object {}

    override fun getSpeedFactor(i: Int, name: String) : Float {
        // dig_hole and throw_out_oil ignore mood and run at 1/speedScale; the other digging
        // animations use digSpeed; any other name falls back to the base factor.
        return if (name == animationNames[6] || name == animationNames[7]) 1 / speedScale else
            if (name in animationNames) digSpeed else super.getSpeedFactor(i, name)
    }

    private val digSpeed: Float
        get() {
           // Scales with mood intensity: 0 gives 0.7/speedScale, 0.5 gives 0.85/speedScale, 1
           // gives 1/speedScale.
           return (0.7f + 0.3f * mood.getIntensityScale())/speedScale
        }

    private val diggingSpine: SpineObject?
        get() = diggingActor?.spineObject

    override fun getTransitionDuration(cur: String, next: String): Float {
        // no mixing out of the hole animation and into the start/finish animations
        if (cur == animationNames[13]) return 0f
        // The list also holds both throw-out animations, which likewise cut in without blending.
        if (listOf(animationNames[1], animationNames[3], animationNames[8], animationNames[9]).contains(next)) return 0f
        return super.getTransitionDuration(cur, next)
    }

    override fun refillCommands() {
        // True only when track 0 already plays the looping dig animation, meaning a line is in
        // progress; otherwise this batch starts one.
        val isLongDigging = listOf(animationNames[0]).contains(trackAnims[0])
        // The 180 limit on elapsedTime matches the check that ends state 2000 in updateAnimation.
        if (rainStarted || elapsedTime > 180f) {
            // rain or timeout: finish digging and leave
            addCmd(2004, 3)
            addCmd(2007, 1)
            addCmd(1, startVariant)
            addCmd(14, 2)
            addCmd(18)
            addCmd(500, 0)
            addCmd(5, 0)
        }
        else {
            when (startMode) {
                0 -> {
                    if (isLongDigging) {
                        // One batch in five ends the scene with a treasure.
                        if (lazyRandom.nextInt(5) == 0) {
                            // dig out a treasure and leave
                            addCmd(2002, 0)
                            addCmd(1, startVariant)
                            addCmd(14, 2)
                            addCmd(18)
                            addCmd(500, 0)
                            addCmd(5, 0)
                        } else {
                            // Lower mood intensity makes a sweat break likelier: intensity 0 gives
                            // r = 1 (always), 0.75 gives r = 0.5, 1 gives r = 0 (never).
                            val r = sqrt(1 - mood.getIntensityScale())
                            val runAround = lazyRandom.nextFloat() < r
                            // digPoint is where the current line began (state 2005), so dx is how
                            // far along the line the actor has dug.
                            val dx = actor.worldX - digPoint.values[0]
                            // too far from the line start: turn back
                            if (dx > 0f && abs(dx) > 125f) {
                                if (runAround) addCmd(2004, 5)
                                // The 502 subState depends on the side: 0 when the actor is past
                                // digPoint in positive x, 1 when before it; then a new line starts
                                // here and digs 10 units.
                                addCmd(502, 0)
                                addCmd(2005)
                                addCmd(2000, 10)
                            } else if (dx < 0f && abs(dx) > 125f) {
                                if (runAround) addCmd(2004, 5)
                                addCmd(502, 1)
                                addCmd(2005)
                                addCmd(2000, 10)
                            } else {
                                if (runAround) {
                                    // Within 125 units the batch digs 140 units in total, split 75
                                    // + 65 around a sweat break when runAround is true.
                                    addCmd(2000, 75)
                                    addCmd(2004, 5)
                                    addCmd(2000, 65)
                                }
                                else {
                                    addCmd(2000, 140)
                                }
                            }
                        }
                    } else {
                        // start dig
                        addCmd(2007, 0)
                        // dig_start2, then a new line origin, then 10 units of digging; the next
                        // refill sees the looping dig and takes the long-digging branch.
                        addCmd(2004, 1)
                        addCmd(2005)
                        addCmd(2000, 10)
                    }
                }
                1 -> {
                    // dig a line, then a deep hole, then leave
                    addCmd(2007, 0)
                    addCmd(2004, 1)
                    addCmd(2005)
                    addCmd(2000, 10)
                    // Random deep-dig ending from 0 to 3 with equal chance; setState2 maps it to
                    // its climb-out sequence.
                    addCmd(2006, lazyRandom.nextInt(4))
                    addCmd(1, startVariant)
                    addCmd(14, 2)
                    addCmd(18)
                    addCmd(500, 0)
                    addCmd(5, 0)
                }
            }
        }
    }

    private fun setShovelInHand(show: Boolean) {
        // The early return keeps repeated calls from attaching a second shovel or removing one
        // that is not attached.
        if (show == shovelInHand) return
        shovelInHand = show
        if (show) {
            val pos = Vector2(0f)
            attachItemToHand2(0, 0, "shovel", null, 0f, 1f, Vector2(-65f, 55f).rotate(-130f), pos, 0.0f, 130f)
        } else removeItem("shovel")
    }

    private fun setShovelOnGround(show: Boolean) {
        if (show == shovelOnGround) return
        shovelOnGround = show
        if (shovelOnGround) {
            val pos = Vector2(0f)
            // Same attachment as setShovelInHand except for the first argument 1; both use the
            // item name shovel.
            attachItemToHand2(1, 0, "shovel", null, 0f, 1f, Vector2(-65f, 55f).rotate(-130f), pos, 0.0f, 130f)
        } else removeItem("shovel")
    }

    private fun setChestShown(show: Boolean) {
        if (show == chestShown) return
        chestShown = show
        if (chestShown) {
            attachItemToHand(0, 2, "chest", null, 0f, 1f, Vector2(0f, 10f))
        } else removeItem("chest")
    }

    override fun getFlipAnimation(walkAnim: String, z: Boolean): String? {
        return when (walkAnim) {
            // While digging or sweating, a turn plays diging/rotation; other digging animations
            // use rotation/0; z false gives no flip animation.
            animationNames[0], animationNames[5] -> {if (z) animationNames[4] else null}
            in animationNames -> if (z) "rotation/0" else null
            else -> super.getFlipAnimation(walkAnim, z)
        }
    }

    override fun getCurrentSpeed(): Float {
        val state = spine.state
        val current = state.getCurrent(0)
        if (current == null) return 0f
        val name = current.animationName ?: return 0f
        // Fraction of the current loop: trackTime 2.7 with duration 1.0 gives 0.7, which lies
        // inside the step window below.
        val n = (current.trackTime / current.trackDuration) % 1
        when (name) {
            animationNames[0] -> {
                // moves only during the step phase of the dig animation
                return if (n in 0.67391306f..0.8152174f) walkAnimSpeedValue * 0.5f else 0f
            }
            else -> {}
        }

        return super.getCurrentSpeed()
    }

    override fun updateVisibility() {
        var shovelPoint = Vector2(0f)
        // Each call picks a new start node at random.
        startVariant = listOf(36, 20).random()
        if (startVariant == 20) {
            // For node 20, shovelPoint is node 20 minus node 3 scaled by 0.99, and the target is
            // node 20 plus that offset.
            shovelPoint = routeGraph.getNode(startVariant).point.sub(routeGraph.getNode(3).point).scale(0.99f)
            targetPoint = routeGraph.getNode(startVariant).point.add(shovelPoint)
        } else targetPoint = routeGraph.getNode(startVariant).point
        addCmd(1001, 0)
        addCmd(1002, 0)

        // With flag 1 the actor is placed on the target at once instead of walking in.
        if (hasFlag(1)) {
            actor.worldX = targetPoint.values[0]
            actor.worldZ = targetPoint.values[1]
            if (startVariant == 20) {
                setFacing(2)
            }
        }
        else {
            // One start in five first plays the forgot-something detour.
            if (lazyRandom.nextInt(5) == 0) playStartActions(startVariant)
            addCmd(2007, 1)
            addCmd(18)
            addCmd(501)
            if (mood.tryGrandpaStretch() && !hasAnyHandItem()) addCmd(1009)
            if (startVariant == 20) {
                addCmd(14, 3)
                // The offset goes to the base commands as whole numbers, so fractions are dropped.
                addCmd(12, shovelPoint.values[0].toInt())
                addCmd(13, shovelPoint.values[1].toInt())
                addCmd(11, startVariant)
            }
            else {
                addCmd(14, startVariant)
            }
            addCmd(7)
        }
        super.updateVisibility()
        // Registered after the base setup; onReset removes it.
        timeline.addListener("rain", this)
    }

    /**
     * Queues a walk to node 3 or 34, the forgot-something animation, and base commands 14, 18, 500
     * and 4, ahead of the normal start that updateVisibility queues next.
     */
    private fun playStartActions(startVariant: Int) {
        addCmd(501)
        if (mood.tryGrandpaStretch() && !hasAnyHandItem()) addCmd(1009)
        if (startVariant == 20) {
            addCmd(14, 3)
        }
        else {
            addCmd(14, 34)
        }
        addCmd(7)
        addCmd(2004, 16)
        addCmd(14, 2)
        addCmd(18)
        addCmd(500, 0)
        addCmd(4, 1000)
    }

    override fun updateAnimation(deltaMillis: Long) {
        super.updateAnimation(deltaMillis)
        val dt = deltaMillis / 1000f
        val spineObject = diggingSpine
        when (mode) {
            2000 -> {
                val direction = MathUtils.directionSign(facing)
                val speed = getCurrentSpeed()
                // Pushes along the facing direction; when the step phase gives no speed, the force
                // uses 6 instead of turnDuration.
                applyForce(Vector2(speed * direction, 0f), if (speed > 0f) turnDuration else 6f, dt)
                val dx = abs(actor.worldX - targetPoint.values[0])
                // The subState of 2000 is the distance to cover, so 2000 with 140 ends once the
                // actor is 140 units from where the state began.
                if (rainStarted || elapsedTime > 180f || dx >= subState) {
                    setState(3)
                }
            }
            2004 -> {

                simpleStateUpdate(0, dt)
            }
            2006 -> {
                // The block runs when the wait ends: subState 2 shows the chest, and 3 puts the
                // shovel both in hand and on the ground.
                simpleStateUpdateWait(0, dt) {
                    digFinished = true
                    when (subState) {
                        2 -> {
                            // leaves with the chest
                            setChestShown(true)
                        }
                        3 -> {
                            setShovelInHand(true)
                            setShovelOnGround(true)
                        }
                    }
                }
                // Every frame of a deep dig, the second skeleton follows the actor, 4 units
                // higher.
                diggingActor?.isVisible = true
                diggingActor?.worldX = actor.worldX
                diggingActor?.worldY = actor.worldY + 4f
                diggingActor?.worldZ = actor.worldZ
            }
            2002 -> {
                simpleStateUpdateWait(0, dt) {
                    setChestShown(true)
                }
            }
        }
        if (digFinished && spineObject != null) {
            // From an alpha of 1, subtracting dt/9 each frame reaches 0 after 9 seconds.
            spineObject.alpha = spineObject.alpha - dt/9f
        }
    }

    override fun onEvent(event: Any) {
        // Every event is cast to EventBus.Event before its name is checked.
        onRainEvent(event as EventBus.Event)
    }
    /**
     * Stops digging when the rain starts.
     */
    fun onRainEvent(event: EventBus.Event) {
        val eventName = event.name
        if (eventName == "rain") {
            rainStarted = true
            // Besides setting the flag, queues base command 9 with 0.
            addCmd(9, 0)
        }
    }
    /**
     * Start of the current dig line, set by state 2005 and read by refillCommands.
     */
    private var digPoint = Vector2(0f, 0f)
    /**
     * Walk-in target from updateVisibility; state 2000 overwrites it with the position that its
     * distance is measured from.
     */
    private var targetPoint = Vector2(0f, 0f)

    override fun onSetup() {
        super.onSetup()
        loadSkeleton("chest", "animation", 1f) {}
        loadSkeleton("shovel", "animation", 1f) {}
        // The second skeleton starts on oil_jet at the actor's scale and is kept for positioning,
        // fading and disposal.
        diggingActor = loadSkeleton("diging_add", extraAnimationNames[2], actor.scale) {}
    }

    override fun modeName(state: Int): String {
        return when (state) {
            2000 -> "DIGS"
            2002 -> "TREASURE"
            2004 -> "ACTION"
            2005 -> "BEGIN_LINE"
            2006 -> "DIG_DEEP"
            2007 -> "SHOW_SPADE"
            else -> super.modeName(state)
        }
    }

    override fun setState2(state: Int, subState: Int) {
        if (DebugFlags.LOG_LANDSCAPE_ACTORS && isDebug()) Log.i("===" + actor.name + ".setState(" + modeName(state) + ", " + subState + ")")
        // Base states are below 2000; every state from 2000 up is handled here.
        if (state < 2000) {
            super.setState2(state, subState)
            return
        }
        mode = state
        this.subState = subState
        when (state) {
            2000 -> {
                targetPoint = position
                // state - 2000 is 0 here, the looping dig animation.
                setAnimation(0, animationNames[state-2000], true)
            }
            2004 -> {
                // The subState is an index into animationNames.
                setAnimation(0, animationNames[subState], false)
            }
            2006 -> {
                val track = setAnimation(0, animationNames[6], false)
                diggingActor?.direction = actor.direction
                // A mix of 0 lets the hole animation start at once on the second skeleton.
                diggingSpine?.defaultMix = 0f
                diggingSpine?.setAnimation(0, extraAnimationNames[0], false)
                // When dig_hole completes, each ending replaces it with its own sequence; endings
                // 0 to 2 also take the shovel out of the hand.
                when (subState) {
                    0 -> track?.runOnComplete {
                        // alone
                        setAnimation(0, animationNames[10], false)
                        setShovelInHand(false)
                    }
                    1 -> track?.runOnComplete {
                        setAnimation(0, animationNames[7], false)
                        setAnimation(0, animationNames[15], false, true)
                        diggingSpine?.setAnimation(0, extraAnimationNames[2], false)
                        setShovelInHand(false)
                    }
                    2 -> track?.runOnComplete {
                        setAnimation(0, animationNames[9], false)
                        setAnimation(0, animationNames[12], false, true)
                        setAnimation(0, animationNames[14], false, true)

                        setShovelInHand(false)
                    }
                    // Ending 3 keeps the shovel; updateAnimation later shows it in hand and on the
                    // ground.
                    3 -> track?.runOnComplete {
                        setAnimation(0, animationNames[8], false)
                        setAnimation(0, animationNames[11], false, true)
                        setAnimation(0, animationNames[13], false, true)
                    }
                }
            }
            2002 -> {
                setAnimation(0, animationNames[state-2000], false)
            }
            2007 -> {
                // substate 1 shows the shovel in hand
                setShovelInHand(subState == 1)
                // States 2007 and 2005 are instant and return at once to state 3.
                setState(3)
            }
            2005 -> {
                digPoint = position
                setState(3)
            }
        }
    }

    override fun onReset() {
        // Releases the second skeleton, both items and the rain listener before the base reset.
        diggingActor?.dispose()
        removeItem("chest")
        removeItem("shovel")
        timeline.removeListener(this)
        super.onReset()
    }
}
