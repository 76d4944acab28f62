/*
 * Runs a grandpa woodcutting scene: he walks to a chopping spot, chops a mood-dependent number of
 * times, collects firewood and leaves. onSetup loads a hidden firewood actor and adds it to the
 * landscape container, and updateVisibility queues the whole command sequence at once. setState2
 * maps modes 2000 and above to woodcutter animations, some with sound listeners, and
 * updateAnimation advances them each tick. A "rain" event strips the remaining chop, fail and idle
 * commands. myMoodSpeedFactor, refreshed each update, sets how fast the chop animations play.
 */
package grandpa

import landscape.actor.SpineLandscapeActor
import geom.Vector2
import events.EventBus
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineTrackEntry
import yo.mood.MoodIndicatorController
import core.DebugFlags
import core.Log
import core.Platform
import kotlin.math.sqrt
import kotlin.random.Random

class GrandpaWoodcutter(controller: VillageHorseBehavior, actor: SpineLandscapeActor, private val mood: MoodIndicatorController, debug: Int = 0) : GrandpaScene("grandpa_woodcutter", controller, actor, debug), EventBus.EventListener {
    /**
     * Stays 1.0 until the first updateAnimation call recomputes it.
     */
    private var myMoodSpeedFactor = 1.0f
    override fun getSpeedFactor(trackIndex: Int, animationName: String): Float {
        when (animationName) {
            "woodcutter/choop_wood", "woodcutter/choop_wood_collect", "woodcutter/choop_wood_fail" -> return myMoodSpeedFactor
        }
        return super<GrandpaScene>.getSpeedFactor(trackIndex, animationName)
    }

    /**
     * Indexed by the subState of mode 2007: 0 start, 1 finish, 2 sweat, so subState must stay
     * within 0..2.
     */
    private val walkAnims = arrayOf("woodcutter/choop_wood_start", "woodcutter/choop_wood_finish", "woodcutter/choop_sweat")

    override fun onReset() {
        super.onReset()
        // Unsubscribes from rain and removes the firewood item so a reset leaves neither behind.
        timeline.removeListener(this)
        removeItem("firewood")
    }

    override fun onSetup() {
        super.onSetup()
        val item = SpineLandscapeActor(landscapeView)
        item.isVisible = false
        item.setName("firewood")
        item.assetName = "grandpa"
        item.folderPath = "grandpa"
        item.extraFiles = arrayOf("firewood.skel")
        item.animationName = "animation"
        item.setScale(1f)
        item.load { loaded, success -> addItemToScene(item, loaded, success) }
    }

    private fun addItemToScene(item: SpineLandscapeActor, unusedActor: SpineLandscapeActor, flag: Boolean) {
        val lp = villageLandscape
        // The load callback may arrive after the landscape is disposed; in that case the item is
        // not added.
        if (!lp.disposed) {
            lp.getContainer().addChild(item)
        }
    }

    override fun setState2(mode: Int, subState: Int) {
        if (DebugFlags.enabled) {
            if (isDebug()) Log.i("===" + actor.name + ".setState(" + modeName(mode) + ", " + subState + ")")
        }
        // Modes below 2000 are handled by the base scene.
        if (mode < 2000) {
            super.setState2(mode, subState)
            return
        }
        // Mode is stored first so updateAnimation drives the matching animation on the next tick.
        this.mode = mode
        this.subState = subState
        when (mode) {
            2002 -> setAnimation(0, "woodcutter/choop_wood_collect", false)
            2003 -> {
                val te = setAnimation(0, "woodcutter/choop_wood", false)
                te?.setListener { state, trackIndex, entry, eventName -> playChopSound(state, trackIndex, entry, eventName) }
            }
            2004 -> {
                val te = setAnimation(0, "woodcutter/choop_wood_fail", false)
                te?.setListener { state, trackIndex, entry, eventName -> playFailSound(state, trackIndex, entry, eventName) }
            }
            2005 -> {
                val te = setAnimation(0, "woodcutter/choop_wood_fail_2", false)
                te?.setListener { state, trackIndex, entry, eventName -> playFailSound2(state, trackIndex, entry, eventName) }
            }
            2006 -> setAnimation(0, "woodcutter/choop_wood_idle", false)
            2007 -> setAnimation(0, walkAnims[subState], false)
        }
    }

    private fun playChopSound(state: SpineAnimationState, trackIndex: Int, entry: SpineTrackEntry, eventName: String) {
        // The sound fires only for the "snd" event on track 0, so other events are ignored.
        if (trackIndex == 0 && eventName == "snd") {
            playSound("chop.ogg")
        }
    }

    private fun playFailSound(state: SpineAnimationState, trackIndex: Int, entry: SpineTrackEntry, eventName: String) {
        if (trackIndex == 0 && eventName == "snd") {
            playSound("chop_fail.ogg")
        }
    }

    private fun playFailSound2(state: SpineAnimationState, trackIndex: Int, entry: SpineTrackEntry, eventName: String) {
        if (trackIndex == 0 && eventName == "snd") {
            playSound("chop_fail.ogg")
        }
    }

    override fun getFlipAnimation(name: String, isMirror: Boolean): String? {
        // Finish and collect always use "rotation/0", whatever isMirror is.
        when (name) {
            "woodcutter/choop_wood_finish", "woodcutter/choop_wood_collect" -> return "rotation/0"
        }
        return super<GrandpaScene>.getFlipAnimation(name, isMirror)
    }

    override fun modeName(mode: Int): String {
        return when (mode) {
            2002 -> "COLLECT"
            2003 -> "CHOP"
            2004 -> "FAIL1"
            2005 -> "FAIL2"
            2006 -> "IDLE"
            else -> super.modeName(mode)
        }
    }

    override fun onReady() {}

    override fun updateVisibility() {
        // Starts invisible two units past route node 2.
        val list = routeGraph.node(2).point()
        actor.worldX = list.coords()[0]
        actor.worldZ = list.coords()[1] + 2
        spine.alpha = 0f
        addCmd(1001, 0)
        addCmd(1002, 0)
        // With flag 1 the actor goes straight to node 35; otherwise commands are queued, ending
        // with one that carries 35. tryGrandpaStretch is called before the hand check and runs
        // each time.
        if (hasFlag(1)) {
            val list2 = routeGraph.node(35).point()
            actor.worldX = list2.coords()[0]
            actor.worldZ = list2.coords()[1]
        } else {
            addCmd(18)
            addCmd(501)
            if (mood.tryGrandpaStretch() && !hasAnyHandItem()) {
                addCmd(1009, 0)
            }
            addCmd(1, 35)
        }
        addCmd(2007, 0)

        // Add chopping
        val rand = Random(Platform.timeMillis())
        // Example: intensity 0.3 gives 5, raised to 8; intensity 1 gives 18.
        var newCount = (18 * mood.getIntensityScale()).toInt()
        val count = newCount.coerceAtLeast(8)
        for (i in 0 until count) {
            // Values 0..4: 0 and 1 queue the two fail chops, 2 to 4 a normal chop, so three in
            // five are normal.
            when(rand.nextInt(0, 5)) {
                0 -> {
                    addCmd(2004, 0)
                }
                1 -> {
                    addCmd(2005, 0)
                }
                else -> {
                    addCmd(2003, 0)
                    // && binds tighter than ||: level 1 always idles after a chop, level 2 does in
                    // a third of cases.
                    if (mood.getLevel() == 1 || mood.getLevel() == 2 && rand.nextFloat() < 0.33f) {
                        addCmd(2006, 0)
                    }
                }
            }
            // Sweat chance per swing: 0.5 at intensity 0, sqrt(0.25) * 0.5 = 0.25 at 0.75, none at
            // 1.
            val aida = sqrt(1 - mood.getIntensityScale()) * 0.5f
            if (rand.nextFloat() < aida) {
                addCmd(2007, 2)
            }
        }
        // After chopping come the finish animation, then collecting firewood.
        addCmd(2007, 1)
        addCmd(2002, 0)
        addCmd(502, 1)

        addCmd(1, 2)
        addCmd(1, 2)
        addCmd(18)
        addCmd(500, 0)
        addCmd(5, 0)

        super.updateVisibility()
        timeline.addListener("rain", this)
    }

    override fun onEvent(e: Any?) {
        onRainEvent(e as EventBus.Event)
    }

    fun onRainEvent(e: EventBus.Event) {
        if (e.type == "rain") {
            // Only chop, fail and idle commands are dropped; queued sweat, finish, collect and
            // exit commands stay.
            removeCmd { c -> isActionEvent(c) }
        }
    }

    private fun isActionEvent(c: Pair<Int, Int>): Boolean {
        val events = listOf(2004, 2005, 2003, 2006)
        return events.contains(c.first)
    }

    private fun spawnFirewood() {
        attachItemToHand(0, 2, "firewood", null, 0f, 1.0f, Vector2(0f), Vector2(-10f, -91f), 0.5f)
    }

    override fun updateAnimation(dt: Long) {
        super.updateAnimation(dt)
        // dt arrives in milliseconds; the state updates take seconds.
        val dtSeconds = dt.toFloat() * 0.001f
        // Grows from 0.8 at zero mood intensity to 1.2 at full intensity
        myMoodSpeedFactor = 0.40000004f * mood.getIntensityScale() + 0.8f
        when (mode) {
            // Collecting waits on track 0 and spawns the firewood in the hand through the
            // callback.
            2002 -> simpleStateUpdateWait(0, dtSeconds) {
                spawnFirewood()
            }
            2003, 2004, 2005, 2006, 2007 -> simpleStateUpdate(0, dtSeconds)
        }
    }

    companion object {}

    init {
        directionMode = 1
    }
}
