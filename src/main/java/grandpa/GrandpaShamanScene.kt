/*
 * GrandpaShamanScene runs a scripted shaman dance with a drum. updateVisibility queues the walk or
 * placement, the CMD_ACTION substates and the drum attachment, then subscribes to the timeline's
 * "rain" event. setState2 handles modes from CMD_ACTION up by playing animations[subState] and
 * stopping horizontal motion, and passes lower modes to the base class. If rain fires while a
 * shaman animation is playing, the queue is replaced with a finish-and-leave sequence and mood
 * intensity goes up. onReset removes the listener, and onSetup loads the hidden drum actor and
 * adds it to the landscape container.
 */
package grandpa

import core.DebugFlags
import core.Log
import events.EventBus
import landscape.actor.SpineLandscapeActor
import geom.Vector2
import yo.mood.MoodIndicatorController

class GrandpaShamanScene(controller: VillageHorseBehavior, actor: SpineLandscapeActor, private val mood: MoodIndicatorController, i: Int = 0): GrandpaScene("grandpa_shaman", controller, actor, i), EventBus.EventListener {
	/**
	 * getSpeedFactor returns this for every listed animation, so with speedScale 2 these clips
	 * play at factor 0.5.
	 */
	private val installScale = 1 / speedScale
	/**
	 * The CMD_ACTION substate indexes this array: 0 start, 1 finish, 2 idle, 3 dance, 4 joy jump.
	 */
	private val animations = arrayOf("schaman/start", "schaman/finish", "schaman/idle", "schaman/dance", "joy/joy_jump")
	init {
		directionMode = 1
	}

	override fun getFlipAnimation(walkAnim: String, forward: Boolean): String? {
		return if (walkAnim in animations) {
			if (forward) "rotation/0" else null
		} else super.getFlipAnimation(walkAnim, forward)
	}

	override fun refillCommands() {
		addCmd(CMD_ACTION, 1)
		addCmd(14, 2)
		addCmd(18)
		addCmd(500)
		addCmd(5)
	}

	override fun modeName(i: Int): String {
		return if (i == CMD_ACTION) "ACTION" else super.modeName(i)
	}

	override fun onReset() {
		super.onReset()
		timeline.removeListener(this)
	}

	override fun updateVisibility() {
		// Picks one of two node pairs, 2→0 or 3→1, and takes v as 40–60% of the vector from the
		// key node to the value node.
		var randomIndex = mapOf(2 to 0, 3 to 1).entries.random()
		val t = lazyRandom.nextFloat() * 0.2f + 0.4f
		val v = (routeGraph.node(randomIndex.value).position().minus(routeGraph.node(randomIndex.key).position())).times(t)
		addCmd(1001)
		addCmd(1002)
		// With flag 1 the actor is put straight at the point v short of the value node. Otherwise
		// offsets 12 and 13 carry -v truncated to integers and command 11 targets the node.
		if (hasFlag(1)) {
			val pos = routeGraph.node(randomIndex.value).position()
			val via = pos.minus(v)
			actor.worldX = via.values[0]
			actor.worldZ = via.values[1]
		} else {
			addCmd(18)
			addCmd(501)
			if (mood.tryGrandpaStretch() && !this.hasAnyHandItem()) addCmd(1009, 0)
			if (randomIndex.value == 1) addCmd(1, 3)
			addCmd(12, -v.values[0].toInt())
			addCmd(13, -v.values[1].toInt())
			addCmd(11, randomIndex.value)
		}
		// Substates queued: start, idle, dance, and on a coin flip one more idle.
		addCmd(CMD_ACTION, 0)
		addCmd(CMD_ACTION, 2)
		addCmd(CMD_ACTION, 3)
		if (lazyRandom.nextBoolean()) addCmd(CMD_ACTION, 2)
		setDirectionLocked(true)
		attachItemToHand(1, 0, "buben", null, 0f, 1f, Vector2(0f, -25f))
		super.updateVisibility()
		timeline.addListener("rain", this)
	}

	override fun updateAnimation(t: Long) {
		super.updateAnimation(t)
		val dt = t / 1000f
		if (mode == CMD_ACTION) {
			simpleStateUpdate(0, dt)
		}
	}

	fun onRainEvent(event: EventBus.Event) {
		if (event.name == "rain") {
			// Rain only interrupts while track 0 plays one of this scene's animations. Any other
			// clip leaves the queue untouched.
			if (trackAnims[0] !in animations) return
			clearCommands()
			addCmd(CMD_ACTION, 1)
			addCmd(CMD_ACTION, 4)
			addCmd(14, 2)
			addCmd(18)
			addCmd(500)
			addCmd(5)
			mood.increaseIntensity(0.5f)
		}
	}

	override fun onEvent(obj: Any?) {
		onRainEvent(obj as EventBus.Event)
	}

	override fun getSpeedFactor(track: Int, animName: String): Float {
		for (s in animations) {
			if (s == animName) return installScale
		}
		return super.getSpeedFactor(track, animName)
	}

	override fun onSetup() {
		super.onSetup()
		val sp = SpineLandscapeActor(landscapeView)
		sp.isVisible = false
		sp.name = "buben"
		sp.assetName = "grandpa"
		sp.folderPath = "grandpa"
		sp.extraFiles = arrayOf("buben.skel")
		sp.animationName = "animation"
		sp.scale = 1f
		sp.load { a, copySuccess -> addItemToScene(this, sp, a, copySuccess) }
	}

	override fun setState2(i: Int, s: Int) {
		if (DebugFlags.enabled && isDebug()) {
			Log.i("===${actor.name}.setState(${modeName(i)}, $s)")
		}
		// Lower modes are base commands such as walking.
		if (i < CMD_ACTION) {
			super.setState2(i, s)
			return
		}
		mode = i
		subState = s
		if (i == CMD_ACTION) {
			playAnimation(0, animations[subState], false)

			// Velocity components 0 and 2 are zeroed so the actor does not drift while dancing.
			val zero = Vector2(0f)
			velocity.values()[0] = zero.values[0]
			velocity.values()[2] = zero.values[1]
		}
	}

	private fun addItemToScene(self: GrandpaShamanScene, buben: SpineLandscapeActor, a: SpineLandscapeActor, copySuccess: Boolean) {
		val apartmentScene = self.villageLandscape
		// If the landscape was disposed before the drum finished loading, the drum is never added.
		if (apartmentScene.disposed) return
		val container = apartmentScene.getContainer()
		container.addChild(buben)
	}

	companion object {
		const val CMD_ACTION = 2000
	}
}
