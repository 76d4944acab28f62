/*
 * GrandpaSingleAnimationScene plays one fixed animation on a loop for the whole scene.
 * updateVisibility queues commands 1001, 1002 and CMD_ANIM, and refillCommands adds nothing
 * afterwards. setState2 plays the looping clip on track 0 for CMD_ANIM and passes lower modes to
 * the base. For "sleigh/idle" the head is set to random forward turns, with delays of 7 to 14
 * between them.
 */
package grandpa

import app.landscape2.CharacterPoseController
import core.DebugFlags
import core.Log
import landscape.actor.SpineLandscapeActor
import util.RandomUtils
import yo.mood.AnimationNames

internal class GrandpaSingleAnimationScene(controller: VillageHorseBehavior, actor: SpineLandscapeActor, private val animation: String, i: Int): GrandpaScene("grandpa_single_animation", controller, actor, i) {
	private val animNames = arrayOf("sleigh/idle")

	init {
		directionMode = 1
	}

	override fun refillCommands() {
	}

	override fun modeName(i: Int): String {
		return if (i == CMD_ANIM) "RUN_ANIM" else super.modeName(i)
	}

	/**
	 * For "sleigh/idle", head animations other than the two matched ones get a fixed delay of 1.
	 * Every other animation uses the base delay.
	 */
	override fun randomHeadDelay(headAnim: String): Float {
		if (animation == animNames[0]) {
			if (headAnim == AnimationNames.names()[1] || headAnim == "head") return RandomUtils.randomBetween(7f, 14f)
		} else {
			return super.randomHeadDelay(headAnim)
		}
		return 1f
	}

	override fun updateVisibility() {
		queueCommand(1001, 0)
		queueCommand(1002, 0)
		queueCommand(CMD_ANIM, 0)
		if (animation == animNames[0]) {
			setHeadVariation(CharacterPoseController.HeadTurnMode.RANDOM_FORWARD)
		}
		super.updateVisibility()
	}

	override fun setState2(i: Int, s: Int) {
		if (DebugFlags.enabled && isDebug()) {
			Log.i("===${actor.name}.setState(${modeName(i)}, $s)")
		}
		if (i < CMD_ANIM) {
			super.setState2(i, s)
			return
		}
		mode = i
		subState = s
		if (i == CMD_ANIM) {
			playAnimation(0, animation, true)
		}
	}



	companion object {
		const val CMD_ANIM = 2000
	}
}
