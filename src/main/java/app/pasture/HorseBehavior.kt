/*
 * Drives a horse actor on a village landscape as a scripted walker. doStart places it according to
 * its start type and queues its first commands, and refillCommands keeps queuing routes, pasture
 * step cycles or kicks. setState2 handles the horse's own modes (1000 and up) and passes lower
 * modes to the base class; doTick then advances whichever mode is current. While the stand track
 * plays a walking clip, two cooldowns fire tail and head overlay clips on tracks 1 and 2. For
 * types 2 to 5, onSetup loads a cart or sleigh with grandpa's skeleton attached, doTick keeps it
 * in step with the horse, and doFinish disposes it.
 */
package app.pasture

import app.landscape2.HouseLandscape
import app.landscape2.VillageLifePart
import app.landscape2.WalkingActor
import core.DebugFlags
import core.Log
import math.MathUtils
import core.Platform
import landscape.actor.SpineLandscapeActor
import geom.Vector2
import rs.lib.mp.spine.SpineTrackEntry
import util.RandomUtils
import util.WeightedPicker
import grandpa.VillageHorseBehavior
import kotlin.random.Random
import kotlin.random.nextInt

// horse modes
private const val TURN = 1000
/**
 * Modes from 1000 upward are handled in this class's setState2 and doTick; lower values go to the
 * base class.
 */
private const val WALK_STEP1 = 1002 // default_1
private const val WALK_STEP2 = 1003 // default_2
private const val WALK_PASTURE_STOP = 1005
private const val KICKS = 1006
private const val WAVING = 1007

class HorseBehavior(actor: SpineLandscapeActor, private var type: Int): WalkingActor("horse", actor) {

	/**
	 * Types 6 and 7 use the winter route and node set, and refillCommands sends them to exit node
	 * 32 instead of 22.
	 */
	private val winterVariant = type in listOf(6, 7)
	/**
	 * Index 0 drives track 1 (tail) and index 1 drives track 2 (head); a timestamp of 0 marks the
	 * cooldown as inactive.
	 */
	private var cooldowns = arrayOf(Cooldown(0f, 0), Cooldown(0f, 0))
	/**
	 * Node indices on routeGraph used as rest spots and entry points; refillCommands needs at
	 * least two distinct values here to pick a different spot.
	 */
	private val positionIndices = if (winterVariant) arrayOf(15, 29, 30, 31, 37, 38, 39) else arrayOf(5, 0, 23, 1, 21)
	/**
	 * Read by index throughout: 0 and 1 are the step clips, 2 is grazing, 3 is kicks and 4 is the
	 * mane wave.
	 */
	private val animationNames = arrayOf("pasture/default_1_step", "pasture/default_2_step", "pasture/default_head_pinching_grass", "idle/kicks", "idle/waving_mane")
	private var attachedItem: SpineLandscapeActor? = null

	/**
	 * Queues seven alternations of the two step clips, each followed by a mode 4 command with a
	 * parameter from 2000 to 9999 (the upper bound is exclusive), then a pasture stop.
	 */
	private fun playWalkCycle() {
		for (i in 0 until 7) {
			addCmd(WALK_STEP1, 0)
			addCmd(4, lazyRandom.nextInt(2000, 10000))
			addCmd(WALK_STEP2, 0)
			addCmd(4, lazyRandom.nextInt(2000, 10000))
		}
		addCmd(WALK_PASTURE_STOP, 0)
	}

	private val grandpaActor
		get() = villageLandscape.grandpa

	private val grandpaSkeleton
		get() = villageLandscape.grandpa.spineObject

	/**
	 * Skins the cart at random, puts grandpa into scripted mode and hangs his skeleton in the
	 * cart's "Grandpa" slot, with its vertical scale set to the negative ratio of grandpa's scale
	 * to the cart's.
	 */
	private fun setupCart(cart: SpineLandscapeActor, loadedActor: SpineLandscapeActor, isLoaded: Boolean) {
		villageLandscape.actorFactory.applyCartShadows(cart)
		cart.spineObject.skeleton.setSkin(listOf("harvest", "haymaking", "pigs").random())
		cart.spineObject.setAnimation(0, "default", true, false)
		rootSprite.addChild(cart)
		attachedItem = cart
		grandpaActor.script.let {
			val grandpaScript = it as VillageHorseBehavior
			grandpaScript.setScripted(true)
			grandpaScript.startWalk()
			grandpaScript.playAnimationDefault("sleigh/idle")
			cart.spineObject.attachSkeletonToSlot("Grandpa", "Grandpa", 0f, -grandpaActor.scale / cart.scale, 180f, 0f, 0f, -150f, -500f, 0f, true, grandpaSkeleton)
		}

	}

	/**
	 * Cart and sleigh horses never refill commands and never play head overlays.
	 */
	private val isStationary
		get() = (type in 2..5)

	/**
	 * Same as setupCart but keeps the default skin and uses a 0.75 scale factor and a different
	 * slot offset.
	 */
	private fun setupSleigh(sleigh: SpineLandscapeActor, loadedActor: SpineLandscapeActor, isLoaded: Boolean) {
		villageLandscape.actorFactory.applyCartShadows(sleigh)
		sleigh.spineObject.setAnimation(0, "default", true, false)
		rootSprite.addChild(sleigh)
		attachedItem = sleigh
		grandpaActor.script.let {
			val grandpaScript = it as VillageHorseBehavior
			grandpaScript.setScripted(true)
			grandpaScript.startWalk()
			grandpaScript.playAnimationDefault("sleigh/idle")
			sleigh.spineObject.attachSkeletonToSlot("Grandpa", "Grandpa", 0f, -0.75f * grandpaActor.scale / sleigh.scale, 180f, 0f, 0f, -200f, -500f, 0f, true, grandpaSkeleton)
		}
	}


	init {
		directionMode = 2
		turnRadius = 1f
		walkAnimSpeed = 220f
		runSpeed = 800f

		turnAngleStart = 1f
		turnAngleEnd = 1f
		turnDecel = 1f
		turnDurationValue = 4f
	}

	/**
	 * Backdates the timestamp by one second with zero delay, so the next cooldown tick fires the
	 * overlay whenever that track's current clip is shorter than one second (or the track is
	 * empty).
	 */
	private fun resetCooldown(trackId: Int) {
		with (cooldowns[trackId - 1]) {
			timestamp = Platform.now() - 1000
			delay = 0f
		}
	}

	private fun updateCooldowns(trigger: Int) {

		when (trigger) {
			0 -> { // walk (re)start: draw new cooldowns, start again
				if (cooldowns[0].timestamp == 0L) {
					cooldowns[0].timestamp = Platform.now()
					// Truncation makes the tail delay a whole number of seconds from 8 to 11; for
					// example, nextFloat 0.6 gives 8 + (4 × 0.6 → 2) = 10.
					cooldowns[0].delay = tailDelayRange.start + ((tailDelayRange.endInclusive - tailDelayRange.start) * lazyRandom.nextFloat()).toInt()
				}
				if (cooldowns[1].timestamp == 0L) {
					cooldowns[1].timestamp = Platform.now()
					// The first head overlay waits 1 to 3 seconds; existing timers are left
					// running.
					cooldowns[1].delay = Random.nextFloat() * 2 + 1
				}
			}
			1 -> { // walk end
				for ((n, cooldown) in cooldowns.withIndex()) {
					val id = n + 1
					// Fades out both overlays and zeroes the timestamps so the next walk start
					// re-arms them.
					stopAnimation(id, 0.2f)
					cooldown.timestamp = 0
				}
			}
			2 -> { // per animation frame
				val now = Platform.now()
				for ((n, cooldown) in cooldowns.withIndex()) {
					val id = n + 1
					if (cooldown.timestamp != 0L) {
						val duration = tracks[id]?.let { it.trackDuration } ?: 0f
						// The delay counts from the end of the previous overlay clip: with the
						// timestamp 12 s ago, a 2 s tail clip and a delay of 9, 12 − 2 = 10 > 9,
						// so it fires.
						if ((now - cooldown.timestamp) * 0.001f - duration > cooldown.delay) {
							when (id) {
								1 -> { // tail
									playAnimation(id, WeightedPicker(
										3f to "idle/tail",
										1f to "idle/tail_1",
										1f to "idle/tail_2",
										1f to "idle/tail_3",
										3f to "idle/tail_4"
									).pick(), false, false)
									cooldown.delay = tailDelayRange.start + ((tailDelayRange.endInclusive - tailDelayRange.start) * lazyRandom.nextFloat()).toInt()
								}
								2 -> { // head
									if (!isStationary) {
										// The head clip follows the stand track: running waves the
										// mane, stepping grazes in a loop, and anything else waves
										// or neighs.
										val currentStand = trackAnims[0]
										when (currentStand) {
											"run/default" -> {
												playAnimation(id, listOf(animationNames[4]).random(), false, false)
											}
											animationNames[0], animationNames[1] -> {
												playAnimation(id, animationNames[2], true, false)
											}
											else -> {
												playAnimation(id, listOf(animationNames[4], "idle/head_neighs").random(), false, false)
											}
										}
									}
									// The head delay is redrawn at 2 to 4 seconds even for
									// stationary horses, which play nothing.
									cooldown.delay = Random.nextFloat() * 2 + 2
								}
								else -> continue
							}
							cooldown.timestamp = Platform.now()
						}
					}
				}
			}
		}
	}

	/**
	 * Compares the track 0 entry before and after the base call; only a real change of stand clip
	 * arms the overlays (walking group) or clears them.
	 */
	override fun playAnimation(trackId: Int, animationName: String, isLooped: Boolean, audinary: Boolean, keepExisting: Boolean, mixDuration: Float): SpineTrackEntry? {
		val lastStand = tracks[0]
		val entry = super.playAnimation(trackId, animationName, isLooped, audinary, keepExisting, mixDuration)
		if (trackId == 0 && lastStand != tracks[0]) {
			val standGroup = setOf("walk/default", "run/default", "walk/stay", animationNames[0], animationNames[1])
			if (trackAnims[0] in standGroup) updateCooldowns(0)
			else updateCooldowns(1)
		}
		return entry
	}


	/**
	 * During run/end, speed is runSpeed before 0.20731707 of the clip, walk speed until
	 * 0.79268295, then zero. Step clips move at half walk speed until 80%; for example, at 50% the
	 * speed is 0.5 × walkAnimSpeedValue.
	 */
	override fun getCurrentSpeed(): Float {
			val track = spine.state.getCurrent(0) ?: return 0f
			val animationName = track.animationName ?: return 0f
			// The fraction of the current clip already played picks the speed phase below.
			val transitionPercent = track.trackTime/track.trackDuration
			return when (animationName) {
				"run/end" -> if (transitionPercent < 0.20731707f) runSpeed else if (transitionPercent < 0.79268295f) walkAnimSpeedValue else 0f
				in setOf(animationNames[0], animationNames[1]) -> if (transitionPercent < 0.8f) walkAnimSpeedValue*.5f else 0f
				else -> super.getCurrentSpeed()
			}
		}

	/**
	 * The first matching rule wins, so walk/default to walk/turn gets 0.2 rather than the general
	 * 0.35 further down.
	 */
	override fun getTransitionDuration(cur: String, next: String): Float {
		return when {
			cur == "walk/default" && next == "walk/turn" -> 0.2f
			cur == "walk/default" && next == "walk/end" -> 0.1f
			cur == animationNames[2] || next == animationNames[2] -> 0.8f
			cur == "walk/default" && next.startsWith("idle/") -> 0.25f
			cur == "run/default" && next == "run/turn" -> 0.5f
			cur == "run/default" && next == "run/end" -> 0.25f
			cur == "run/end" && next == animationNames[0] -> 0.4f
			next == animationNames[0] -> 0.2f
			next == animationNames[3] -> 0.2f
			next == "walk/turn" -> 0.35f
			else -> super.getTransitionDuration(cur, next)
		}
	}

	override fun refillCommands() {
		if (isStationary) return
		// After 120 seconds the horse turns if facing 1, then queues commands 9, 14 (node 32 or
		// 22) and 5.
		if (elapsedTime > 120f) {
			if (facing == 1) addCmd(TURN, 1)
			addCmd(9, 0)
			addCmd(14, if (winterVariant) 32 else 22)
			addCmd(5, 0)
		} else {
			// Weights give a 50% chance of walking to another rest spot, 25% of a pasture step
			// cycle and 25% of kicks.
			when (WeightedPicker(2f to 0, 1f to 1, 1f to 2).pick()) {
				0 -> {
					// The start spot is the nearest rest node; the loop redraws until the target
					// differs from it.
					val here = routeGraph.route(positionIndices.toList()).findNearest(position)
					var rest = here
					while (rest == here) rest = positionIndices.random()
					addRouteBetween(here, rest)
					addCmd(7, 0)
				}
				1 -> {
					playWalkCycle()
				}
				2 -> {
					// The range is inclusive, so the horse kicks 1 to 3 extra times through
					// setState2's sub loop.
					addCmd(KICKS, lazyRandom.nextInt(1..3))
				}
			}
		}
	}

	override fun modeName(mode: Int): String {
		return when (mode) {
			KICKS -> "KICKS"
			WALK_STEP1 -> "WALK_STEP1"
			WALK_STEP2 -> "WALK_STEP2"
			WAVING -> "WAVING"
			WALK_PASTURE_STOP -> "WALK_PASTURE_STOP"
			TURN -> "TURN"
			else -> super.modeName(mode)
		}
	}

	/**
	 * Clears the overlays, then frees grandpa and detaches and disposes the cart or sleigh unless
	 * it is already disposed.
	 */
	override fun doFinish() {
		super.doFinish()
		updateCooldowns(1)

		attachedItem?.also { slItem ->
			if (!slItem.isDisposed) {
				(grandpaActor.script as? VillageHorseBehavior)?.setScripted(false)
				slItem.spineObject.removeSkeletonFromSlot("Grandpa")
				rootSprite.removeChild(slItem)
				slItem.dispose()
			}
		}
	}

	override fun doStart() {
		if (DebugFlags.enabled && isDebug()) Log.i("===${actor.name}.doStart($type)")
		// The horse stays invisible until one of this class's modes sets alpha back to 1.
		spine.alpha = 0.0f
		walkSpeed = walkAnimSpeedValue
		when (type) {
			0, 1 -> {
				// goes from left or right side of the landscape
				routeGraph = villageLandscape.navGraph.route(villageLandscape.spotIndices)
				// Type 0 gives t = 1 (enters from the left edge); type 1 gives t = −1 (enters from
				// the right).
				val t = (1 - type)*2 - 1 // 1 | -1
				val destPosition = Vector2(if (t > 0) 0f else landscapeView.context.renderer.width.toFloat(), 0f)
				// Assigns depth from the route and screen x from the target edge as a pair, five
				// times over.
				repeat(5) {
					actor.worldZ = routeGraph.closestPoint(actor.worldPositionXZ).values[1] + origin.values[1]
					actor.screenX = rootSprite.globalToLocal(destPosition).values[0]
				}
				// moving outside the scene bounds
				actor.worldX = actor.worldX - t*100
				// After the actor is pushed 100 units off screen, it faces along t.
				facing = MathUtils.directionFromSign(t.toFloat())

				addCmd(9, 0)
				// For the summer set, t > 0 picks positionIndices[3] = 1 and t < 0 picks
				// positionIndices[1] = 0.
				val defaultPosition = (if (t > 0) positionIndices.get(positionIndices.size - 2) else positionIndices.get(1))

				addCmd(1, defaultPosition)

				addCmd(7)
				addCmd(8)

			}
			// Cart and sleigh horses start 80 units past the left edge, facing 2, from the first
			// spot; types 3 and 5 mirror this from the right.
			2, 4 -> {
				routeGraph = villageLandscape.navGraph.route(villageLandscape.spotIndices)
				val destPosition = Vector2(0f, 0f)
				repeat(5) {
					val pos = routeGraph.closestPoint(Vector2(actor.worldX, actor.worldZ))
					actor.worldZ = pos.values[1]
					actor.screenX = rootSprite.globalToLocal(destPosition).values[0]
				}
				actor.worldX = actor.worldX - 80

				facing = 2
				val defaultPosition = villageLandscape.spotIndices.first()

				placeAtNode(defaultPosition)
				addCmd(12, 150)
				addCmd(11, 22)
				addCmd(5, 0)
			}
			3, 5 -> {
				routeGraph = villageLandscape.navGraph.route(villageLandscape.spotIndices)
				val destPosition = Vector2(landscapeView.context.renderer.width.toFloat(), 0f)
				repeat(5) {
					val pos = routeGraph.closestPoint(Vector2(actor.worldX, actor.worldZ))
					actor.worldZ = pos.values[1]
					actor.screenX = rootSprite.globalToLocal(destPosition).values[0]
				}
				actor.worldX = actor.worldX + 80
				facing = 1
				val defaultPosition = villageLandscape.spotIndices.last()
				placeAtNode(defaultPosition)
				addCmd(12, -150)
				addCmd(11, 24)
				addCmd(5, 0)
			}
			// Depth comes from winter node 15, and x comes from the right edge plus 100, clamped
			// to no less than node 29's x; command 9 is queued only with a one-in-ten chance.
			6 -> {
				routeGraph = villageLandscape.navGraph.route(villageLandscape.winterRoute)
				val destPosition = Vector2(landscapeView.context.renderer.width.toFloat(), 0f)
				val nodePosition = routeGraph.getNode(positionIndices[1]).position
				actor.worldZ = routeGraph.getNode(positionIndices.first()).position.values[1]
				actor.screenX = rootSprite.globalToLocal(destPosition, destPosition).values[0]
				actor.worldX += 100
				actor.worldX = actor.worldX.coerceAtLeast(nodePosition.values[0])

				facing = 1
				if (lazyRandom.nextInt(10) == 0) addCmd(9, 0)
				addCmd(1, 43)
				addCmd(7, 0)
				addCmd(8, 0)
				addCmd(6, 0)
			}
			// Type 7 appears at a random x inside the landscape with a random facing and goes
			// straight into a step cycle.
			7 -> {
				routeGraph = villageLandscape.navGraph.route(villageLandscape.winterRoute)
				actor.worldZ = routeGraph.getNode(positionIndices.first()).position.values[1]
				actor.screenX = RandomUtils.randomFloat(0f, landscapeView.landscapeWidth.toFloat())
				facing = listOf(1, 2).random()
				playWalkCycle()
			}
			else -> throw Exception("Unknown start type: $type")
		}
		// Runs after the start commands are queued.
		super.doStart()
		updateDirection()
	}


	override fun doTick(dt: Long) {
		super.doTick(dt)
		val fdt = dt*.001f
		when (mode) {
			1 -> {
				updateCooldowns(2)
			}
			WALK_STEP1, WALK_STEP2 -> {
				simpleStateUpdate(0, fdt)
				updateCooldowns(2)
			}
			// Waits until the turn clip completes, then flips facing and hands off to base state
			// 3.
			TURN -> {
				applyForce(Vector2(0f), 4f, fdt)
				val track = tracks[0]
				if (track == null || track.isComplete) {
					facing = MathUtils.oppositeDirection(facing)
					updateDirection()
					setState2(3)
				}
			}
			4 -> {
				applyForce(Vector2(0f), 6f, fdt)
				updateCooldowns(2)
			}
			WAVING, KICKS -> {
				simpleStateUpdate(0, fdt)
			}
			WALK_PASTURE_STOP -> {
				simpleStateUpdate(2, fdt)
			}
		}

		// The cart or sleigh copies the horse's direction and position each tick.
		attachedItem?.direction = actor.direction
		attachedItem?.worldX = actor.worldX
		attachedItem?.worldY = actor.worldY
		// to be behind the spineActor, but by zIndex.
		attachedItem?.worldZ = actor.worldZ - 1

		// syncing attached horse joined (sleigh or cart) with horse movements
		attachedItem?.spineObject.also {
			// Locks the attached item's track time to the horse's track 0 time so both animations
			// stay in phase.
			it?.state?.getCurrent(0)?.also { attached ->
				tracks[0]?.also { horse ->
					attached.setTrackTime(horse.trackTime)
				}
			}
		}

	}

	override fun getBodyAnimations(): Set<String> {
		// Adds the step, kicks and mane-wave clips to the set returned by the base call.
		return super.getBodyAnimations() + setOf(animationNames[0], animationNames[1], animationNames[3], animationNames[4])
	}

	override fun onSetup() {
		super.onSetup()
		// Types 2 and 3 get a cart and types 4 and 5 get a sleigh; each is set up only in its load
		// callback.
		if (type in 2..3) {
			SpineLandscapeActor(landscapeView).also { cart ->
				cart.assetName = "horse"
				cart.folderPath = "cart"
				cart.extraFiles = arrayOf("cart.skel")
				cart.animationName = "default"
				cart.scale = actor.scale
				cart.load { loadedActor, isLoaded -> setupCart(cart, loadedActor, isLoaded) }
			}
		}
		if (type in 4..5) {
			SpineLandscapeActor(landscapeView).also { sleigh ->
				sleigh.assetName = "horse"
				sleigh.folderPath = "sleigh"
				sleigh.extraFiles = arrayOf("sleigh.skel")
				sleigh.animationName = "default"
				sleigh.scale = actor.scale
				sleigh.load { loadedActor, isLoaded -> setupSleigh(sleigh, loadedActor, isLoaded) }

			}
		}
	}

	override fun setState2(m: Int, sub: Int) {
		if (DebugFlags.enabled && isDebug()) Log.i("===${actor.name}.setState(${modeName(m)}, $sub)")
		// Modes below 1000 belong to the base class and skip the handling below.
		if (m < 1000) {
			super.setState2(m, sub)
			return
		}
		mode = m
		subState = sub
		when (mode) {
			TURN -> {
				spine.alpha = 1f
				startWalking()
				playAnimation(0, "$moveMode/turn", false)
			}
			WALK_STEP1 -> {
				spine.alpha = 1f
				playAnimation(0, animationNames[0], false)
				// Backdating the head cooldown starts grazing on the next tick of the first step.
				resetCooldown(2)
			}
			WALK_STEP2 -> {
				spine.alpha = 1f
				playAnimation(0, animationNames[1], false)
			}
			WALK_PASTURE_STOP -> {
				// Plays on head track 2 without touching alpha or the stand track.
				playAnimation(2, "idle/head_up", false)
			}
			KICKS -> {
				spine.alpha = 1f
				playAnimation(0, animationNames[3], false)
				// Queues sub extra kicks behind the first one, since keepExisting is passed as
				// true.
				for (i in 1..sub) {
					playAnimation(0, animationNames[3], false, true)
				}
			}
			WAVING -> {
				spine.alpha = 1f
				playAnimation(0, animationNames[4], false)
			}
		}
	}

	/**
	 * delay is in seconds; timestamp is in Platform.now milliseconds.
	 */
	class Cooldown(var delay: Float, var timestamp: Long)

	companion object {
		private val tailDelayRange = (8f..12f)
	}

	/**
	 * Fails with a cast exception if the landscape is not a HouseLandscape.
	 */
	private val villageLandscape: VillageLifePart
		get() = (landscapeView.landscape as HouseLandscape).life
}
