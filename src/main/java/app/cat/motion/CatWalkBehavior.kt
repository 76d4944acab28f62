/*
 * Adds cat-specific motion modes, numbered from 1000, on top of WalkingActor. setState plays the
 * animation for each of these modes and passes lower numbers to the base class. Each update
 * applies the mode's physics, and when the mode's animation track finishes it returns to state 3.
 * After that, worldZ is eased toward targetZ while dropTimer runs, then capped by the route
 * graph's height. The remaining overrides tune speeds, flips and blend times for specific clip
 * pairs.
 */
package app.cat.motion

import landscape.actor.SpineLandscapeActor
import core.Log
import math.MathUtils.directionSign
import math.MathUtils.oppositeDirection
import geom.Vector2
import geom.Vector3
import math.MathUtils
import app.landscape2.WalkingActor
import app.landscape2.HouseLandscape
import app.landscape2.VillageLifePart
import events.EventBus
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.min
import kotlin.random.Random

abstract class CatWalkBehavior(actor: SpineLandscapeActor) : WalkingActor("cat", actor) {
	private var dropTimer = 0f

	private var targetZ = 0f

	protected fun setTargetZ(value: Float) {
		targetZ = value
	}

	protected fun setDropTimer(value: Float) {
		dropTimer = value
	}

	/**
	 * A flip clip is offered for "walk/from_45" only when not flipping back, and for "walk/45"
	 * only when flipping back.
	 */
	override fun getFlipAnimation(walkAnim: String, flipBack: Boolean): String? {
		return when (walkAnim) {
			"walk/from_45" -> {
				if (flipBack) null else "$moveMode/from_45_to_from_90"
			}
			"walk/45" -> {
				if (!flipBack) null else "$moveMode/45_to_90"
			}
			else -> null
		}
	}

	override fun getCurrentSpeed(): Float {
		val track = spine.state.getCurrent(0) ?: return 0f
		val animation = track.animationName ?: return 0f
		// trackRatio is the fraction of the clip played so far. For example, a trackTime of 0.6 on
		// a 0.8 duration gives 0.75, which is the exact point where "walk/stop" drops to zero
		// speed.
		val trackRatio = (track.trackTime / track.trackDuration)
		val speed = walkAnimSpeedValue * speedMul
		return when (animation) {
			"walk/stop" -> return if (trackRatio < 0.75f) speed else 0f
			"idle/rubs" -> return if (trackRatio > 0.5f) speed * MathUtils.normalize(trackRatio, 0.5f, 1f) else 0f
			"idle/shakes_off" -> return if (trackRatio > 0.75f) speed else 0f
			"idle/turn_back_and_back" -> return if (trackRatio > 0.8f) speed else 0f
			"run/end" -> speed
			else -> super.getCurrentSpeed()
		}
	}

	/**
	 * Runs only when the nearest route element is 2 and its projected height is at least 0.1.
	 * worldZ is then capped at that height, so a worldZ of 3 over a height of 1.5 becomes 1.5.
	 */
	private fun keepAboveGround() {
		val position = position
		if (routeGraph.findNearest(position) != 2) return

		val node = routeGraph.projectPoint(position)
		if (node.data()[1] < 0.1f) return

		actor.worldZ = min(actor.worldZ, node.data()[1])
	}

	override fun update(dt: Long) {
		super.update(dt)
		// Converts dt to the float step used by the forces. A dt of 16 gives 0.016.
		val dt2 = dt * 0.001f

		when (mode) {
			MODE_BUTTERFLY, MODE_LIE, MODE_GETUP, MODE_RUBS,
			MODE_SHAKE, MODE_STRETCH, MODE_LOOK_BACK, MODE_YAWN, MODE_SIT -> {
				// Facing 2 pushes in the +x direction, and every other facing pushes in −x.
				val backward = if (facing != 2) -1f else 1f
				val speed = getCurrentSpeed()
				// A moving clip brakes over turnDuration (2). A standstill uses a stiffer value of
				// 4.
				val brakeTime = if (speed > 0f) turnDuration else 4f
				applyForce(Vector2(speed * backward, 0f), brakeTime, dt2)
				if (tracks[0] == null || tracks[0]!!.isComplete) {
					setState(3)
				}
			}
			MODE_ACTION -> {
				if (subState == 0) {
					val route = routeGraph.node(8)
					val node = route.point()
					val targetX = node.data()[0] - 4f
					val k = 4f * dt2
					// Exponential approach to 4 left of node 8. With dt2 of 0.016 the factor is
					// exp(−0.064) ≈ 0.938, so about 6% of the gap closes per update. Velocity is
					// also cut to 70% on every update.
					actor.worldX = targetX + (actor.worldX - targetX) * Math.exp(-k.toDouble()).toFloat()
					actor.worldZ = node.data()[1] + (actor.worldZ - node.data()[1]) * Math.exp(-k.toDouble()).toFloat()
					val velocity = velocityValue
					velocityValue = Vector3(velocity.data()[0] * 0.7f, velocity.data()[1] * 0.7f, velocity.data()[2] * 0.7f)
				}
				invokeOnTurn(0, dt2) {
					if (subState == 2) {
						facing = oppositeDirection(facing)
						stopWalk()
					}
				}
			}
			MODE_STOP_RUN -> {
				val backward = if (facing != 2) -1f else 1f
				applyForce(Vector2(walkSpeed * backward, 0f), 4f, dt2)
				if (tracks[0] == null || tracks[0]!!.isComplete) {
					setState(3)
				}
			}
			MODE_START_RUN -> {
				val backward = if (facing != 2) -1f else 1f
				applyForce(Vector2(walkSpeed * backward, 0f), 2f, dt2)
				if (tracks[0] == null || tracks[0]!!.isComplete) {
					setState(3)
				}
			}
			MODE_TURN -> {
				simpleStateUpdateWait(Vector3(0f), 4f, dt2)
				if (tracks[0] == null || tracks[0]!!.isComplete) {
					facing = oppositeDirection(facing)
					val velocity = velocityValue
					velocity.data()[0] = 0f
					velocity.data()[1] = 0f
					velocity.data()[2] = 0f
					// After the turn clip, velocity restarts from zero along the new facing.
					// walkSpeed 60 divided by turnDuration 2 gives ±30, which is then scaled by
					// speedMul when walking.
					velocityValue.data()[0] = walkSpeed * directionSign(facing) / turnDuration
					if (moveMode == "walk") {
						velocityValue.data()[0] = velocityValue.data()[0] * speedMul
					}
					stopWalk()
					setState(3)
				}
			}
		}

		if (dropTimer > 0f) {
			dropTimer -= dt2
			// While dropTimer is positive, the gap to targetZ shrinks by exp(−2·dt2) per update.
			// With dt2 of 0.016 that is a factor of about 0.968.
			actor.worldZ = targetZ + (actor.worldZ - targetZ) * exp(-2f * dt2).toFloat()
		}

		keepAboveGround()
	}

	override fun getWalkSet(): Set<String> {
		// Adds the tree_up, tree_dwn and tree_dwn_turn clips, but leaves out tree_idle, to the set
		// that counts as walking.
		return super.getWalkSet() + setOf(
			treeAnims[0],
			treeAnims[2],
			treeAnims[3]
		)
	}

	override fun getFlipAnimations(cur: String, next: String): Array<String>? {
		val curAngle = angleOf(cur)
		val nextAngle = angleOf(next)
		// A turn clip is used when either angle is 0 or the angles differ by 90 or more. For
		// example, 45 to 135 turns, and 45 to 90 does not.
		return if (curAngle == 0 || nextAngle == 0 || abs(curAngle - nextAngle) >= 90) {
			arrayOf("$moveMode/turn")
		} else {
			null
		}
	}

	override fun getTransitionDuration(cur: String, next: String): Float {
		// Branches are checked in order and the first match wins. For example, any clip ending in
		// "/turn" blends in 0, even when the next clip is in turnAnimList.
		return when {
			cur == "walk/0" && next == "walk/turn" -> 0.1f
			cur == "run/0" && next == "run/turn" -> 0.1f
			cur.endsWith("/turn") -> 0f
			turnAnimList.contains(next) -> 0.4f
			cur.startsWith("idle/") && next == "walk/start" -> 0.3f
			cur == "walk/stop" && next.startsWith("idle/") -> 0.4f
			cur == "walk/0" && next.startsWith("idle/") -> 0.25f
			cur.startsWith("idle/") && next == "walk/0" -> 0.25f
			cur == "idle/rubs" && next == "walk/0" -> 0.1f
			else -> super.getTransitionDuration(cur, next)
		}
	}

	override fun onSetup() {
		// The cat stays invisible until a turn or a run start sets alpha back to 1.
		spine.setAlpha(0f)
		spine.skeleton.setSkin("orange")
		super.onSetup()
	}

	override fun setState(mode: Int, s: Int) {
		if (debug) {
			Log.i("===${actor.name}.setState(${modeName(mode)}, $s)")
		}

		// Modes below 1000 belong to the base class. The companion values begin at 1000 so that
		// this single test can separate the two sets.
		if (mode < 1000) {
			super.setState(mode, s)
			return
		}

		this.mode = mode
		subState = s
		when (this.mode) {
			MODE_LIE -> transitionAnimation(0, "idle/lies_down", false, true)
			MODE_RUBS -> transitionAnimation(0, "idle/rubs", false, true)
			MODE_SIT -> transitionAnimation(0, "idle/seat", false, true)
			MODE_LOOK_BACK -> transitionAnimation(0, "idle/turn_back_and_back", false, true)
			MODE_SHAKE -> transitionAnimation(0, "idle/shakes_off", false, true)
			MODE_BUTTERFLY -> transitionAnimation(0, "idle/jumping_butterfly", false, true)
			// subState indexes treeAnims, so it must be between 0 and 3.
			MODE_ACTION -> transitionAnimation(0, treeAnims[subState], false)

			MODE_GETUP -> {
				transitionAnimation(0, "idle/rises", false, true)
				val velocity = velocityValue
				velocity.data()[0] = 0f
				velocity.data()[1] = 0f
				velocity.data()[2] = 0f
			}
			MODE_STRETCH -> transitionAnimation(0, "idle/stretching", false, true)
			MODE_YAWN -> transitionAnimation(0, "idle/yawns_in_profile", false, true)
			MODE_TURN -> {
				// The requested side is compared with the current facing. A sign of −1 maps to 0
				// and a sign of 1 maps to 1. If they already match, no turn clip plays and the
				// state goes straight to 3.
				if (subState == (directionSign(facing) + 1) / 2) {
					setState(3)
				} else {
					spine.setAlpha(1f)
					transitionAnimation(
						0,
						"$moveMode/turn",
						false
					)
				}
			}
			MODE_START_RUN -> {
				spine.setAlpha(1f)
				startRunning()
				transitionAnimation(0, "run/start", false, false)
			}
			MODE_STOP_RUN -> {
				transitionAnimation(0, "run/stop", false, true)
				stopRunning()
			}
		}
	}

	companion object {
		const val MODE_TURN = 1000
		const val MODE_STOP_RUN = 1001
		const val MODE_START_RUN = 1002
		const val MODE_SIT = 1003
		const val MODE_BUTTERFLY = 1004
		const val MODE_LIE = 1005
		const val MODE_GETUP = 1006
		const val MODE_RUBS = 1007
		const val MODE_SHAKE = 1008
		const val MODE_STRETCH = 1009
		const val MODE_LOOK_BACK = 1010
		const val MODE_YAWN = 1011
		const val MODE_ACTION = 1012
	}

	private val treeAnims = arrayOf(
		"idle/tree_up",
		"idle/tree_idle",
		"idle/tree_dwn",
		"idle/tree_dwn_turn"
	)
	init {
		walkSet = 2
		speedMul = 1f
		walkSpeed = 60f
		runSpeed = 200f
		rotationMode = RotationMode.BY_ANIMATION
		turnDurationValue = 1f
		turnRadius = 0.55f
		turnDecel = 0.4f
		// Each cat's walk clip rate is drawn from 0.9 up to, but not including, 1.1, so that cats
		// do not step in sync.
		walkAnimSpeed = 0.9f + Random.nextFloat() * 0.2f
		turnDuration = 2f
		distance = 10f
	}

	override fun modeName(mode: Int): String {
		return when (mode) {
			MODE_STOP_RUN -> "STOP_RUN"
			MODE_START_RUN -> "START_RUN"
			MODE_TURN -> "TURN"
			MODE_SIT -> "SIT"
			MODE_BUTTERFLY -> "BUTTERFLY"
			MODE_LIE -> "LIE"
			MODE_GETUP -> "GETUP"
			MODE_RUBS -> "RUBS"
			MODE_ACTION -> "ACTION"
			MODE_STRETCH -> "STRETCH"
			MODE_LOOK_BACK -> "LOOK_BACK"
			MODE_YAWN -> "YAWN"
			MODE_SHAKE -> "SHAKE"
			else -> super.modeName(mode)
		}
	}

	/** The village the cat walks in. */
	val villageLandscape: VillageLifePart
		get() = (landscapeView.landscape as HouseLandscape).life

	init {
		// Reads villageLandscape during construction, so the landscape view must already hold a
		// HouseLandscape. Otherwise the cast throws.
		routeGraph = villageLandscape.navGraph
	}

	/** The village's event bus, on which the characters tell each other what they do. */
	val timeline: EventBus
		get() = villageLandscape.timeline
}
