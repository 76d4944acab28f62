/*
 * Base class for the grandma characters. It sets shared walking and turning values on the pose
 * controller, and on each visibility update it picks the skeleton skin from the climate region.
 * setState2 here only records modes of 1000 and above, so each subclass must drive the animation
 * for its own custom modes.
 */
package app.grandma

import app.landscape2.CharacterPoseController
import app.landscape2.CharacterPoseController.HeadTurnMode
import app.landscape2.ClimateRegionTracker
import landscape.actor.SpineLandscapeActor
import skins.GrandmaSkins

abstract class GrandmaActor(id: String, private val controller: GrandmaController?, actor: SpineLandscapeActor, startMode: Int): CharacterPoseController(id, actor, startMode) {
	init {
		directionMode = 1
		turnRadius = 50f
		walkAnimSpeed = 2.2f
		runSpeed = 5f
		turnAngleStart = 54.687496f
		turnAngleEnd = 42.187496f
		turnDecel = 20.312498f
		setHeadVariation(HeadTurnMode.NONE)
	}
	override fun getFlipAnimation(walkAnim: String, right: Boolean): String? {
		// Walk animations from GrandmaSkins.fromWalkAnim() flip with rotation/0 when facing right
		// and with nothing when facing left; every other animation uses the parent rule.
		return if (GrandmaSkins.fromWalkAnim().contains(walkAnim)) {
			if (right) {
				"rotation/0"
			} else {
				null
			}
		} else {
			super.getFlipAnimation(walkAnim, right)
		}
	}

	override fun reset() {
		super.reset()

	}

	override fun updateVisibility() {
		val region = landscape.climateTracker.region
		// The skin is set before super.updateVisibility runs; every region other than WEST gets
		// russian.
		if (region == ClimateRegionTracker.ClimateRegion.WEST) {
			spine.skeleton.setSkin("american")
		} else {
			spine.skeleton.setSkin("russian")
		}
		super.updateVisibility()
	}

	override fun updateAnimation(dt: Long) {
		super.updateAnimation(dt)
	}

	override fun getHomeInAnimation(style: Int): Pair<String, String> {
		val skin0 = GrandmaSkins.fromCharacterName()[0]
		return Pair(skin0, "grandma/open_home_in")
	}

	override fun getHomeOutAnimation(rain: Boolean): Pair<String, String> {
		// Rain picks entry 1 of the walk-animation list, dry weather entry 0.
		val skin = GrandmaSkins.fromWalkAnim()[if (rain) 1 else 0]
		return Pair(skin, "grandma/open_home_out")
	}

	override fun setState2(mode: Int, subState: Int) {
		if (mode < 1000) {
			super.setState2(mode, subState)
			return
		}
		this.mode = mode
		this.subState = subState
	}

	override fun onHomeIn(rain: Boolean) {
		facing = 1
		setIdleMode()
		val animations = getHomeInAnimation()
		setSpeedScale(1f)
		val actorEntry = setAnimation(0, animations.first, false, rain)
		val doorEntry = villageLandscape.doorController.playAnimation(animations.second, 1f)
		// The pair goes into walkHistory only when both the actor animation and the door animation
		// started; the door is then queued back to its looping idle.
		if (actorEntry != null && doorEntry != null) {
			this.walkHistory.add(Pair(actorEntry, doorEntry))
		}
		villageLandscape.doorController.playAnimation("idle", 1f, true)
	}

	companion object {

	}


}
