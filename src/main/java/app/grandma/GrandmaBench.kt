/*
 * Runs grandma's bench scene. She is either placed at route node 34 or walked there, then plays
 * start, idle and end animations under custom mode 2000. She idles until rain comes or elapsedTime
 * passes 180, and longer while an interaction is pending. Events on the shared timeline turn her
 * head toward a tractor or grandpa and carry an interaction_request/interaction_response handshake
 * with grandpa. updateVisibility registers the listeners and reset removes them, so the two calls
 * come in pairs.
 */
package app.grandma

import app.landscape2.CharacterPoseController.HeadTurnMode
import app.landscape2.WalkingActor
import grandpa.GrandpaArtist
import grandpa.VillageHorseBehavior
import core.DebugFlags
import core.Log
import events.EventBus
import landscape.actor.SpineLandscapeActor
import telvario.DefaultTelvaRio
import rs.lib.mp.gl.actor.PhysicsActor
import kotlin.math.exp

class GrandmaBench(controller: GrandmaController,actor: SpineLandscapeActor,private val mode2: Int,startMode: Int = 0): GrandmaActor("grandma_bench",controller, actor, startMode), EventBus.EventListener {
	/**
	 * Entries 0, 1 and 2 are start, end and idle, picked directly by the subState of mode 2000;
	 * all seven names use the scale speed factor.
	 */
	private val anims = arrayOf("bench/start","bench/end","bench/idle","bench/wake_up_grandpa","bench/wake_up_grandpa2","bench/wake_up_grandpa3","bench/wake_up_grandpa4")
	private var interaction: DefaultTelvaRio? = null
	/**
	 * Set when this actor accepts grandpa's request. It keeps refillCommands queueing idle until
	 * grandpa disappears.
	 */
	private var interactionPending = false
	/**
	 * Counts accepted replies from grandpa; entering idle sends a new request only while this is
	 * below 2.
	 */
	private var responseCount = 0
	private var rainStarted = false
	private var scale = 1f

	init {
		gravityOn = false
		neighbors.add(villageLandscape.grandpa)
	}

	override fun getFlipAnimation(walkAnim: String, right: Boolean): String? {
		return if (walkAnim == anims[0] || walkAnim == anims[1]) {
			if (right) {
				"rotation/0"
			} else {
				null
			}
		} else {
			super.getFlipAnimation(walkAnim, right)
		}
	}

	override fun getTransitionDuration(cur: String, next: String): Float {
		if (cur == anims[1]) {
			return 0.25f
		}
		return super.getTransitionDuration(cur, next)
	}

	override fun refillCommands() {
		// While an interaction is pending, or before rain while elapsedTime is at most 180, only
		// the idle action is queued, and only when mode2 is 0. Otherwise the end animation is
		// queued, followed by the remaining commands.
		if (interactionPending || (!rainStarted && elapsedTime <= 3 * 60f)) {
			if (mode2 == 0) {
				addCmd(2000, 2)
			}
			return
		}
		addCmd(2000, 1)
		addCmd(14, 2)
		addCmd(18)
		addCmd(500, 0)
		addCmd(5, 0)
	}

	private fun handleEvent(event: EventBus.Event) {
		if (DebugFlags.enabled && isDebug()) {
			Log.i("===" + actor.name + ".onEvent(" + event.type + ")")
		}
		when (event.type) {
			"disappear" -> {
				// checkNotNull throws if the event has no target, so each handled event type must
				// carry an actor target.
				val actor = checkNotNull(event.target as WalkingActor?)
				if (actor.actor.name == "tractor" && targetActor == actor.actor) {
					setHeadVariation(HeadTurnMode.RANDOM)
				} else if (actor.actor == villageLandscape.grandpa) {
					interactionPending = false
				}
			}
			"appear" -> {
				val actor = checkNotNull(event.target as WalkingActor?)
				if (actor.actor.name == "tractor") {
					setHeadVariation(HeadTurnMode.TARGET, actor.actor)
				}
			}
			"dog_bark", "beware_road" -> {
				tryWakeGrandpa(checkNotNull((event.target as WalkingActor?)?.actor))
			}
			"rain" -> {
				rainStarted = true
				// Queued idle actions (2000 with subState 2) are dropped so the idle loop stops,
				// then command 9 is queued.
				removeCmd { it.first == 2000 && it.second in listOf(2) }
				addCmd(9, 0)
			}
			"interaction_request" -> {
				val requestingActor = checkNotNull(event.target as WalkingActor?)
				val script = checkNotNull(requestingActor.actor.script)
				// Only grandpa, when his behavior script is currently running GrandpaArtist, gets
				// an accepting reply (value 1); every other requester gets 0.
				if (requestingActor.actor == villageLandscape.grandpa && script is VillageHorseBehavior && script.currentAction is GrandpaArtist) {
					timeline.dispatch(EventBus.Event("interaction_response", this, 1))
					interactionPending = true
				} else {
					timeline.dispatch(EventBus.Event("interaction_response", this, 0))
				}
			}
			"interaction_response" -> {
				val reply = checkNotNull(event.target as WalkingActor?)
				// A value-1 reply from grandpa counts as accepted and starts a new DefaultTelvaRio
				// between him and this actor, replacing any earlier one.
				if (reply.actor == villageLandscape.grandpa && event.value == 1) {
					responseCount++
					interaction = DefaultTelvaRio(reply, this)
				}
			}
		}
	}

	override fun getSpeedFactor(mode: Int, name: String): Float {
		return if (name in anims) scale else super.getSpeedFactor(mode, name)
	}

	override fun modeName(mode: Int): String {
		if (mode == 2000) {
			return "ACTION"
		}
		return super.modeName(mode)
	}

	override fun reset() {
		super.reset()
		// Any interaction is settled before the timeline listeners are removed.
		if (interaction != null) {
			interaction!!.settleLinks()
		}
		timeline.removeListener(this)
	}

	override fun updateVisibility() {
		val offset = villageLandscape.seatOffsets.getActorOffset(actor)
		// With flag 1 she is put straight at node 34, shifted in x by her seat offset; without it,
		// commands are queued to walk her there first.
		if (hasFlag(1)) {
			val seat = routeGraph.node(34).point
			actor.worldX = offset + seat.values[0]
			actor.worldZ = seat.values[1]
		} else {
			addCmd(18)
			addCmd(501, 1)
			addCmd(12, offset)
			addCmd(11, 34)
		}
		// The start action is queued after any walk commands, so it runs only once she is seated.
		addCmd(2000, 0)
		super.updateVisibility()
		timeline.addListener("rain", this)
		timeline.addListener("appear", this)
		timeline.addListener("disappear", this)
		timeline.addListener("dog_bark", this)
		timeline.addListener("beware_road", this)
		timeline.addListener("interaction_request", this)
		timeline.addListener("interaction_response", this)
		// Grandpa coming within 100 triggers onApproach, which may turn her head toward him.
		addApproach(WalkingActor.ApproachData("grandpa", distance = 100f))
	}

	override fun updateAnimation(dt: Long) {
		super.updateAnimation(dt)
		val dts = dt / 1000f
		if (mode != 2000) {
			return
		}
		updateTrack1(0, dts)
		separateFromNeighbors(dts)
		val pos = routeGraph.projectPoint(position)
		// Depth follows the route graph's projection of the position, plus 1.
		actor.worldZ = pos.values[1] + 1
		// ease the height toward the target level
		when (subState) {
			// Each frame keeps exp(-2·dts) of the gap to the target. With dt 500, dts is 0.5, so a
			// height of 0 becomes 10 × 0.368 − 10 ≈ −6.32 on the way to −10. subState 1 eases
			// toward 0, and any other subState snaps to −10.
			0 -> actor.worldY = (actor.worldY - -10f) * exp(-dts * 2f) + -10f
			1 -> actor.worldY = (actor.worldY - 0f) * exp(-dts * 2f) + 0f
			else -> actor.worldY = -10f
		}
	}

	override fun onEvent(event: Any) {
		handleEvent(event as EventBus.Event)
	}

	override fun setState2(mode: Int, subState: Int) {
		if (DebugFlags.enabled && isDebug()) {
			Log.i("===" + actor.name + ".setState(" + modeName(mode) + ", " + subState + ")")
		}
		// Modes below 2000 go to the parent. Mode 2000 indexes anims with subState, so subState
		// must be 0 to 6.
		if (mode < 2000) {
			super.setState2(mode, subState)
			return
		}
		this.mode = mode
		this.subState = subState
		if (mode == 2000) {
			setAnimation(0, anims[this.subState], false)
			// Entering idle sends a request carrying flags as its value, until two replies have
			// been accepted.
			if (this.subState == 2) {
				if (responseCount < 2) {
					timeline.dispatch(EventBus.Event("interaction_request", this, flags))
				}
			}
		}
	}

	override fun onApproach(data: WalkingActor.ApproachData) {
        val actor = checkNotNull(data.cachedActor)
        if (actor.name == "grandpa") {
            tryWakeGrandpa(actor)
        }
	}

	/**
	 * Turns the head toward the given actor while sitting in the start or idle animation.
	 * Called when grandpa approaches, a dog barks or a road warning comes.
	 */
	private fun tryWakeGrandpa(actor: PhysicsActor) {
		if (trackAnims[0] in arrayOf(anims[0], anims[2])) {
			this.setHeadVariation(HeadTurnMode.TARGET, actor, 8000)
		}
	}

	companion object {

	}
}
