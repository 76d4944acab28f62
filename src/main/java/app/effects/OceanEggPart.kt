/*
 * Shows one egg actor in the ocean that cycles through hiding (DIVE), rising at a random spot
 * (RISE), resting (FLOAT) and sinking with growing speed until hidden (SINK). onAttachDob adds the
 * actor and its reflection and subscribes tick to frame ticks, and onDetach undoes all three. Each
 * tick sets the egg's vertical offset and rotation from the frame time and the submersion, then
 * advances the phase.
 */
package app.effects

import core.Log
import geom.Vector2
import kotlin.math.PI
import kotlin.math.sin
import landscape3.LandscapePart
import landscape3.LandscapeReflection
import rs.lib.mp.pixi.Rect2
import util.RandomUtils
import yo.lib.mp.model.landscape.eggHunt.Egg

class OceanEggPart : LandscapePart() {
	enum class EggPhase {
		SINK, RISE, FLOAT, DIVE
	}

	private var myPhase = EggPhase.DIVE
	/**
	 * Remaining wait in the DIVE or FLOAT phase, reduced by the frame delta each tick.
	 */
	private var myTimer: Long = 0
	private var myBaseY = 0f
	/**
	 * At 0 the egg sits at its base Y and at 1 it is offset by a full actor height; RISE and SINK
	 * move it between these ends.
	 */
	private var mySubmersion = 0f
	lateinit var actor: EggHuntActor
	lateinit var reflection: LandscapeReflection.Reflection
	private fun tick(dt: Long) {
		updateActor(dt)
	}

	private fun setupDive() {
		mySubmersion = 1f
		myTimer = RandomUtils.randomLong(1000, 4000)
	}

	private fun setupFloat() {
		mySubmersion = 0f
		myTimer = RandomUtils.randomFloat(500f, 1500f).toLong()
	}

	private fun setPhase(phase: EggPhase) {
		myPhase = phase
		if (phase == EggPhase.DIVE) {
			setupDive()
		}
		if (phase == EggPhase.FLOAT) {
			setupFloat()
		}
	}

	private val reflectionLayer: LandscapeReflection
		get() = (ocean.landscape as OceanLandscape).reflection

	private fun placeActor() {
		val tmp_actor = actor
		tmp_actor.worldZ = RandomUtils.randomFloat(70f, 150f)
		// The screen's left and right edges are mapped into the ocean container's space and each
		// is inset by one actor width, so the egg surfaces fully between them.
		val tmp_min = ocean.getContainer().globalToLocal(Vector2(0f, 0f)).toArray()
		val tmp_min_x = tmp_min[0] + tmp_actor.width
		val tmp_max = ocean.getContainer().globalToLocal(Vector2(renderer.width.toFloat(), 0f)).toArray()
		val tmp_max_x = tmp_max[0] - tmp_actor.width
		val tmp_x = RandomUtils.randomFloat(tmp_min_x, tmp_max_x)
		tmp_actor.screenX = tmp_x
	}

	private fun updateActor(dt: Long) {
		// Throws IllegalStateException when the actor is not in a container.
		check(actor.parent != null)
		val tmp_frame_stats = getStage2().renderer.frameStats
		val tmp_dt = tmp_frame_stats.delta.toFloat()
		val tmp_time = tmp_frame_stats.time
		// bobbing and rocking on the waves
		val tmp_vert_phase = (tmp_time % 2000).toFloat() * PI.toFloat() / 2000
		actor.content.setY(myBaseY + 0.05f * actor.height * sin(tmp_vert_phase.toDouble()).toFloat() + mySubmersion * actor.height)
		val tmp_rot_phase = (tmp_time % 3000).toFloat() * (2 * PI.toFloat()) / 3000
		actor.content.setRotation(sin(tmp_rot_phase.toDouble()).toFloat() * (PI.toFloat() / 32))
		when (myPhase) {
			EggPhase.DIVE -> {
				myTimer -= tmp_dt.toLong()
				if (myTimer < 0) {
					myTimer = 0
					actor.setVisible(true)
					placeActor()
					setPhase(EggPhase.RISE)
				}
			}
			EggPhase.FLOAT -> {
				myTimer -= tmp_dt.toLong()
				if (myTimer < 0) {
					myTimer = 0
					setPhase(EggPhase.SINK)
				}
			}
			EggPhase.RISE -> {
				// Takes a total delta of 3000 to go from 1 to 0.
				mySubmersion -= tmp_dt / 3000
				if (mySubmersion < 0f) {
					mySubmersion = 0f
					setPhase(EggPhase.FLOAT)
				}
			}
			EggPhase.SINK -> {
				// Speed grows with depth: with delta 16, submersion 0 gains 0.0032 but 0.5 gains
				// 0.0192.
				mySubmersion = mySubmersion + tmp_dt * (1 + 10 * mySubmersion) / 5000
				if (mySubmersion > 1f) {
					mySubmersion = 1f
					actor.setVisible(false)
					setPhase(EggPhase.DIVE)
				}
			}
		}
	}

	override fun onDetach() {
		Log.i("OceanEggPart.doDetach()")
		if (actor.parent != null) {
			ocean.getContainer().removeChild(actor)
		}
		getStage2().renderer.frameStats.onTick.remove(::tick)
		reflectionLayer.removeReflection(reflection)
	}

	val ocean: OceanLifePart
		get() = (landscape as OceanLandscape).life

	override fun onAttachDob() {
		Log.i("OceanEggPart.doAttach()")
		val egg: Egg = context2.eggHunt.getEgg(15)
		val actor = EggHuntActor(egg, getModelChecked())
		actor.setName("egg1")
		actor.setRotation(0f)
		val scaleX = 2f
		actor.setScale(scaleX)
		val clipWidth: Float = actor.width * scaleX
		val clipHeight = actor.height
		// The clip rect uses the actor's height before it is overwritten below; its x offset
		// reduces to minus the unscaled width.
		val clipRect = Rect2(-scaleX * actor.width / scaleX, -actor.height, clipWidth, clipHeight)
		actor.clipRect = clipRect
		actor.height = 35.8f
		this.actor = actor
		myBaseY = actor.height*0.5f
		actor.content.setY(myBaseY)
		ocean.getContainer().addChild(this.actor)
		reflection = LandscapeReflection.Reflection(this.actor)
		reflection.setAlpha(0.4f)
		reflectionLayer.addReflection(reflection)
		getStage2().renderer.frameStats.onTick.add(::tick)
		// A fresh part is in DIVE without having gone through setPhase, so hiding and the first
		// dive timer are set here directly.
		if (myPhase == EggPhase.DIVE) {
			actor.setVisible(false)
			setupDive()
		}
	}
}
