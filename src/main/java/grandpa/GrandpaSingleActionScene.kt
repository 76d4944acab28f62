/*
 * GrandpaSingleActionScene plays one action chosen by actionId, which maps to command 2000 +
 * actionId. Fist, gun, peep-out and peep-out-candle put grandpa at the door near node 2 and play a
 * matching door animation. updateAnimation hides him again once track 0 ends. Any other id queues
 * a route walk from his position to a finish node, the action, and the walk back along the same
 * route. pendingFeed limits chicken feeding to one trigger per feed animation. The candle variant
 * recomputes light tints on the sprite every frame.
 */
package grandpa

import d6.ColorHelper
import color.ColorTransforms
import core.DebugFlags
import core.Log
import landscape.actor.SpineLandscapeActor
import math.MathUtils
import gl.Color4
import geom.Vector2
import geom.Vector3

internal class GrandpaSingleActionScene(controller: VillageHorseBehavior, actor: SpineLandscapeActor, private val actionId: Int, i :Int = 0): GrandpaScene("grandpa_single_action", controller, actor, i) {
	private val animNames = arrayOf("mini_scene/shake_ones_fist", "feed_chicken", "schaman", "mini_scene/go_out_with_a_gun", "mini_scene/peep_out", "mini_scene/peep_out_candle")
	private val CMD_FIST = 2000
	private val CMD_FEED_CHICKEN = 2001
	private val CMD_GUN = 2003
	private val CMD_PEEP_OUT = 2004
	private val CMD_PEEP_OUT_CANDLE = 2005
    private var pendingFeed = true


	init {
		directionMode = 1
	}

	override fun getFlipAnimation(walkAnim: String, forward: Boolean): String? {
		for (s in animNames) {
			if (walkAnim == s) return "rotation/0";
		}
		return super.getFlipAnimation(walkAnim, forward)
	}

	override fun getTransitionDuration(cur: String, next: String): Float {
		// Transitions into fist, gun, peep out and peep-out-candle take zero time; feeding and
		// index 2 use the base duration.
		return if (!(next == animNames[0] || next == animNames[3] || next == animNames[4] || next == animNames[5])) {
			super.getTransitionDuration(cur, next)
		} else 0f
	}

	/**
	 * Adds no commands, so the scene ends once the queue built in updateVisibility is used up.
	 */
	override fun refillCommands() {
	}

	override fun modeName(i: Int): String {
		return when (i) {
			CMD_FIST -> "FIST"
			CMD_FEED_CHICKEN -> "FEED_CHICKEN"
			CMD_GUN -> "GUN"
			CMD_PEEP_OUT -> "PEEP OUT"
			CMD_PEEP_OUT_CANDLE -> "PEEP OUT CANDLE"
			else -> super.modeName(i)
		}
	}

	override fun updateVisibility() {
		val pos = routeGraph.node(2).position()
		actor.worldX = pos.values()[0]
		actor.worldZ = pos.values()[1] + 2f
		// Grandpa starts invisible; the door actions raise alpha to 1 in setState2.
		spine.alpha = 0f
		val randomGrandpaSpots = listOf(9, 0, 1, 3)

		val cmd = 2000 + actionId
		addCmd(1001, 0)
		addCmd(1002, 0)
		if (listOf(CMD_FIST, CMD_GUN, CMD_PEEP_OUT, CMD_PEEP_OUT_CANDLE).contains(cmd)) {
			addCmd(cmd, 0)
		} else {
			var finishSpot = randomGrandpaSpots.random()
			// Feeding always ends at node 20; other walking actions end at a random node from 9,
			// 0, 1, 3.
			if (cmd == CMD_FEED_CHICKEN) finishSpot = 20
			val route = routeGraph.findRoute(this.position, finishSpot)

			queueCommand(18, 0)
			queueCommand(501, 0)
			// route[0] is the start node, so the outward walk begins at index 1. The return loop
			// runs from the second-to-last node down to route[0]: route [4, 7, 20] walks 7, 20 out
			// and 7, 4 back.
			for (i in 1 until route.size) {
				addCmd(1, route[i])
			}

			queueCommand(cmd, 0)
			// Feeding is queued twice. setState2 resets pendingFeed each time, so chickens are fed
			// once per repeat.
			if (cmd == CMD_FEED_CHICKEN) {
				queueCommand(cmd, 0)
			}

			for (i in route.size - 2 downTo 0) {
				addCmd(1, route[i])
			}

			queueCommand(18, 0)
			addCmd(500, 0)
		}

		addCmd(5, 0)
		super.updateVisibility()
	}

	override fun updateAnimation(t: Long) {
		super.updateAnimation(t)

		val dt = t * 0.001f
		when (mode) {
			CMD_FIST, CMD_GUN, CMD_PEEP_OUT -> {
				var e = this.tracks[0]
				// When the clip is missing or complete, grandpa goes back to node 2 at ground
				// level, hidden, and the command finishes.
				if (e == null || e.isComplete) {
					val pos = routeGraph.node(2).position()
					actor.worldX = pos.values()[0]
					actor.worldY = 0f
					actor.worldZ = pos.values()[1]
					spine.alpha = 0f
					finishCommand(3)
				}
			}
			CMD_FEED_CHICKEN -> {
				val e = this.tracks[0]
				if (pendingFeed && e != null) {
					// Feeding starts once the clip passes 15% of its duration, then pendingFeed
					// blocks repeats.
					val p = e.trackTime / e.trackDuration
					if (p > 0.15f) {
						villageLandscape.getChickens().startFeeding(25)
						pendingFeed = false
					}
				}
				updateTrack1(0, dt)
			}
			CMD_PEEP_OUT_CANDLE -> {
				val e = this.tracks[0]
				if (e == null) {
					finishCommand(3)
					return;
				}
				if (e.isComplete) {
					val pos = routeGraph.node(2).position()
					actor.worldX = pos.values()[0]
					actor.worldY = 0f
					actor.worldZ = pos.values()[1]
					spine.alpha = 0f
					resetColorTransform()
					finishCommand(3)
				} else {
					val p = e.trackTime / e.trackDuration
					// The two eases fade the glow in near the start and out near the end, and the
					// wave adds flicker to the alpha.
					var intensity = MathUtils.ease(p, 0f, 0.11818182f) * MathUtils.ease(p, 1f, 0.8954545f)
					var wave = ColorHelper.wave(elapsedTime, 30f, 0.25f)
					val c = Color4(1f, 0.6f, 0.1f, intensity * wave)
					val lc = landscapeView.context2
					// The brightness of the scene light weights the blend between the half-tinted
					// transform and the untinted copy.
					val b = ColorHelper.brightness(lc.light.color)
					val spine = spine
					val ct = spine.requestColorTransform()
					val copier = ColorTransforms
					val copy = copier.copy(ct)
					lc.computeColorTransform(ct, actor.distanceMeters, "light")
					val tint = Vector3(c.values[0], c.values[1], c.values[2])
					val alphaTint = Vector3(tint.values()[0] * c.values[3], tint.values()[1] * c.values[3], tint.values()[2] * c.values[3])
					val halfTint = Vector3(alphaTint.values()[0] * 0.5f, alphaTint.values()[1] * 0.5f, alphaTint.values()[2] * 0.5f)
					spine.colorTransform = copier.blend(copier.multiply(ct, Color4(halfTint, 1f)), copy, b)
					spine.applyColorTransform()
					// Candle and flame slots get a fixed 1.75 multiplier with the flicker alpha.
					// The glare slot gets the orange tint times 1.75 at 60% of that alpha.
					this.spine.setSlotColorTransform("candle", copier.multiply(ct, Color4(Vector3(1.75f), c.values[3])), true)
					intensity = 1.75f
					this.spine.setSlotColorTransform("flame", copier.multiply(ct, Color4(Vector3(1.75f), c.values[3])), true)
					this.spine.setSlotColorTransform("fx_0003_glare_2", copier.multiply(ct, Color4(Vector3(c.values[0] * intensity, c.values[1] * intensity, c.values[2] * intensity), c.values[3] * 0.6f)), true)
				}
			}
		}
	}

	override fun setState2(i: Int, s: Int) {
		if (DebugFlags.enabled && isDebug()) {
			Log.i("===${actor.name}.setState(${modeName(i)}, $s)")
		}
		// Modes below 2000 are base commands.
		if (i < CMD_FIST) {
			super.setState2(i, s)
			return
		}
		mode = i
		subState = s
		when (i) {
			CMD_FEED_CHICKEN -> {
                pendingFeed = true
				// The index is i - CMD_FIST, so 2001 selects "feed_chicken".
				playAnimation(0, animNames[i - CMD_FIST], false)
			}
			CMD_FIST, CMD_GUN, CMD_PEEP_OUT, CMD_PEEP_OUT_CANDLE -> {
				val pos = routeGraph.node(2).position()
				// Places him 65 units left of node 2, 7 units down and facing 2 to line up with
				// the door.
				actor.worldX = pos.values()[0] - 65
				actor.worldY = -7f
				actor.worldZ = pos.values()[1] + 2f
				facing = 2
				applyFacing()
				spine.alpha = 1f
				trackAnims[0] = ""
				playAnimation(0, animNames[i - CMD_FIST], false)
				var s = "shake one's fist"
				when (i) {
					CMD_GUN -> s = "go out with a gun"
					CMD_PEEP_OUT -> s = "peep_out"
					CMD_PEEP_OUT_CANDLE -> s = "peep_out_candle"
				}
				// The door plays the matching clip and then idle, both at speedScale.
				villageLandscape.doorController.playAnimation(s, speedScale)
				villageLandscape.doorController.playAnimation("idle", speedScale, true)
				val zero = Vector2(0f)
				velocity.values()[0] = zero.values[0]
				velocity.values()[2] = zero.values[1]
			}
		}
	}
}
