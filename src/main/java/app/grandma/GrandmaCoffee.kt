/*
 * Runs grandma's coffee scene. As on the bench, she is placed at or walked to route node 34 and
 * plays start, end and idle animations, here under custom mode 2002, while holding a cup attached
 * to her hand. She idles until rain comes or elapsedTime passes 180, and longer while an accepted
 * interaction with grandpa lasts. onSetup loads the cup skeleton, updateVisibility attaches the
 * cup and registers timeline listeners, and reset disposes the cup and removes the listeners, so
 * reset needs onSetup to have run first.
 */
package app.grandma

import app.landscape2.CharacterPoseController.HeadTurnMode
import grandpa.GrandpaArtist
import grandpa.VillageHorseBehavior
import core.DebugFlags
import core.Log
import events.EventBus
import geom.Vector2
import landscape.actor.SpineLandscapeActor
import app.landscape2.WalkingActor
import kotlin.math.exp

class GrandmaCoffee(controller: GrandmaController, actor: SpineLandscapeActor, startMode: Int = 0): GrandmaActor("grandma_coffee", controller, actor, startMode), EventBus.EventListener {
	/**
	 * Picked by the subState of mode 2002: 0 is start, 1 is end, 2 is idle.
	 */
	private val animations = arrayOf("coffee/start","coffee/end","coffee/idle")
	private lateinit var cupActor: SpineLandscapeActor
	private var interacting = false
	/**
	 * Tracks whether the cup is attached, so setCupVisible skips repeated attach or remove calls.
	 */
	private var cupVisible = false
	private var rainStarted = false

	init {
		speedMul = 0.65f
		gravityOn = false
		neighbors.add(villageLandscape.grandpa)
	}

	override fun getFlipAnimation(walkAnim: String, right: Boolean): String? {
		return if (walkAnim == animations[1]) {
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
		if (cur == animations[1]) {
			return 0.25f
		}
		// Leaving the start animation cuts with no blend, while leaving end blends over 0.25.
		if (cur == animations[0]) {
			return 0f
		}
		return super.getTransitionDuration(cur, next)
	}

	override fun refillCommands() {
		// Unlike the bench, the idle action is queued on every refill while waiting; after that,
		// the end animation and the following commands are queued.
		if (interacting || (!rainStarted && elapsedTime <= 3 * 60f)) {
			addCmd(2002, 2)
			return
		}
		addCmd(2002, 1)
		addCmd(14, 2)
		addCmd(18)
		addCmd(500)
		addCmd(5)
	}

	private fun handleEvent(event: EventBus.Event) {
		when (event.type) {
			"rain" -> {
				rainStarted = true
				// Every queued 2002 command is dropped, whatever its subState, before command 9 is
				// queued.
				removeCmd { it.first == 2002 }
				addCmd(9)
			}
			"interaction_request" -> {
				val requestingActor = checkNotNull(event.target as WalkingActor?)
				val script = checkNotNull(requestingActor.actor.script)
				// Accepting grandpa while he runs GrandpaArtist sets interacting, which keeps her
				// idling until he disappears.
				if (requestingActor.actor == villageLandscape.grandpa && script is VillageHorseBehavior && script.currentAction is GrandpaArtist) {
					timeline.dispatch(EventBus.Event("interaction_response", this, 1))
					interacting = true
				} else {
					timeline.dispatch(EventBus.Event("interaction_response", this, 0))
				}
			}
			"disappear" -> {
				val actor = checkNotNull(event.target as WalkingActor?)
				if (actor.actor.name == "tractor" && targetActor == actor.actor) {
					setHeadVariation(HeadTurnMode.RANDOM)
				} else if (actor.actor == villageLandscape.grandpa) {
					interacting = false
				}
			}
		}
	}

	override fun modeName(mode: Int): String {
		if (mode == 2002) {
			return "ACTION"
		}
		return super.modeName(mode)
	}

	override fun reset() {
		super.reset()
		// cupActor is lateinit and assigned in onSetup, so reset throws if onSetup has not run.
		cupActor.dispose()
		removeItem("cup")
		timeline.removeListener(this)
	}

	override fun updateVisibility() {
		val offset = villageLandscape.seatOffsets.getActorOffset(actor)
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
		// The start action follows any walk commands, and the cup is attached before the parent
		// update runs.
		addCmd(2002, 0)
		setCupVisible(true)
		super.updateVisibility()
		timeline.addListener("rain", this)
		timeline.addListener("disappear", this)
		timeline.addListener("interaction_request", this)
	}

	override fun updateAnimation(dt: Long) {
		super.updateAnimation(dt)
		val dts = dt / 1000f
		if (mode != 2002) {
			return
		}

		updateTrack1(0, dts)
		separateFromNeighbors(dts)
		val pos = routeGraph.projectPoint(position)
		actor.worldZ = pos.values[1] + 1
		// ease the height toward the target level
		when (subState) {
			// subState 0 eases toward −10 and subState 1 toward 0, keeping exp(-2·dts) of the gap
			// each frame. Idle (subState 2) leaves the height unchanged.
			0 -> actor.worldY = (actor.worldY - -10f) * exp(-dts * 2f) + -10f
			1 -> actor.worldY = (actor.worldY - 0f) * exp(-dts * 2f) + 0f
		}
	}

	override fun onEvent(event: Any) {
		handleEvent(event as EventBus.Event)
	}

	override fun onSetup() {
		super.onSetup()
		// The cup skeleton's animation starts looping as soon as it loads.
		cupActor = loadSkeleton("cup", "animation", 1f) {
			it.spineObject.setAnimation(0, "animation", true)
		}
	}

	override fun setState2(mode: Int, subState: Int) {
		if (DebugFlags.enabled && isDebug()) {
			Log.i("===" + actor.name + ".setState(" + modeName(mode) + ", " + subState + ")")
		}
		if (mode < 2000) {
			super.setState2(mode, subState)
			return
		}
		this.mode = mode
		this.subState = subState
		if (mode == 2002) {
			// Idle removes the cup and the end animation attaches it again; start leaves it as it
			// is.
			if (this.subState == 2) {
				setCupVisible(false)
			} else if (this.subState == 1) {
				setCupVisible(true)
			}
			setAnimation(0, animations[this.subState], false)
		}
	}

	private fun setCupVisible(visible: Boolean) {
		if (visible == cupVisible) return
		cupVisible = visible
		if (visible) {
			attachItemToHand2(0, 0, "cup", null, 1f, 1f, Vector2(10f, 0f), Vector2(0f), 0f, 0f)
		} else {
			removeItem("cup")
		}
	}

	companion object {

	}
}
