/*
 * Keeps a sitting man at a drink spot and plays drink animations on countdown timers. update(dt)
 * moves each timer toward zero. A timer value of -1 means it is off. actionTimer consumes from the
 * cat's drinkTask. drinkUpTimer and drinkDownTimer alternate the "drinkUp" and "drinkDown" clips,
 * and isDrinking is set in between. lookTimer and idleTimer set needsScript, and once the cat is
 * not drinking this runs a MoveScript. onEnter must run before onContextChanged, because
 * onContextChanged uses the lateinit sitArmature and removes the listeners that onEnter added.
 */
package app.cat.drink

import armature.Armature
import math.Range as NotificationExtras
import yo.lib.mp.gl.landscape.context.LandscapeContextDelta
import motion.StateEvent
import random.randomIn
import rs.lib.mp.event.BaseEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.RsEvent
import town.ManScript as LandscapeBehavior
import town.Man as LandscapeManager
import script.MoveScript

class DrinkSitBehavior(man: LandscapeManager, private val catData: CatContext?) : LandscapeBehavior(man) {
	private var needsScript = false
	private lateinit var sitArmature: Armature
	private var isDrinking = false

	private var drinkUpTimer = -1L
	private var drinkDownTimer = -1L
	private var actionTimer = -1L
	private var lookTimer = -1L
	private var idleTimer = -1L

	/**
	 * Fires on any cat state change so that idleTimer follows whether the cat is lying.
	 */
	private val stateListener = ObjectEventListener<Any?> {
		updateIdleState()
	}

	/**
	 * Only context deltas that touch time, or everything, can change the lying state.
	 */
	private val contextListener = ObjectEventListener { value: Event ->
		val delta = value.value as LandscapeContextDelta
		if (delta.all || delta.time) {
			updateIdleState()
		}
	}

	private fun canDrink(): Boolean {
		val drinkTask = catData?.drinkTask ?: return false
		// Drinking needs a drinkTask at stage 2 or higher, and no drink animation already in
		// progress.
		return drinkTask.stage() >= 2 && !isDrinking
	}

	private fun startDrinkDown() {
		val track = man.skeleton().current().track()
		track.setSpeed(1f)
		track.play("drinkDown", 1)
		// Re-arms drinkUpTimer, so the up/down cycle repeats until the behavior leaves.
		resetDrinkUpTimer()
	}

	private fun startDrinkUp() {
		// An overlapping request only pushes the next attempt to a later time, so two drinkUp
		// clips are never stacked.
		if (isDrinking) {
			resetDrinkUpTimer()
			return
		}

		isDrinking = true

		val track = man.skeleton().current().track()
		track.setSpeed(1f)
		track.play("drinkUp", 1)
		// The matching drinkDown is queued 2000 to 4000 after this drinkUp.
		resetDrinkDownTimer()
	}

	private fun runScript() {
		val cat = catData ?: return

		// The navigator first finds a spot for this man and cat, then builds a path to it.
		// MoveScript then walks that path.
		val spot = man.welriVex.navigator().findSpot(man, cat)
		val timeline = man.welriVex.navigator().buildPath(cat, spot)
		val script = MoveScript(man, timeline)
		man.runScript(script)
	}

	private val eventListener = ObjectEventListener { value: BaseEvent ->
		val event = value as StateEvent
		if (!isDrinking) {
			return@ObjectEventListener
		}

		// Only the completed drinkDown clip ends a drink. A completed drinkUp leaves isDrinking
		// set until the down clip finishes.
		if (event.animationName() == "drinkDown") {
			isDrinking = false
		}
	}

	private fun resetDrinkDownTimer() {
		drinkDownTimer = randomIn(drinkDownRange).toLong()
	}

	private fun resetDrinkUpTimer() {
		drinkUpTimer = randomIn(drinkUpRange).toLong()
	}

	private fun resetLieTimer() {
		actionTimer = randomIn(lieRange).toLong()
	}

	private fun applyDrink() {
		if (!canDrink()) {
			return
		}

		// canDrink already confirmed that catData and drinkTask exist, so checkNotNull cannot fail
		// here.
		val drink = checkNotNull(catData).drinkTask ?: return
		drink.consume(man)
		startDrinkUp()
	}

	override fun onContextChanged() {
		catData?.sitBehavior = null
		sitArmature.removeEventListener("complete", eventListener)
		catData?.let {
			checkNotNull(it.state).onStateChange.remove(stateListener)
		}
		man.context.onChange.remove(contextListener)
	}

	override fun onEnter() {
		catData?.sitBehavior = man
		man.setMoving(false)
		// Requires a "Sit" armature on the stack. Locking the stack afterward keeps it as the
		// current armature.
		sitArmature = checkNotNull(man.armatureStack().find("Sit"))
		sitArmature.animationState().prepare("drinkUp")
		sitArmature.addEventListener("complete", eventListener)
		man.armatureStack().setLocked(true)

		val welriVex = man.welriVex
		if (!welriVex.containsActor(man)) {
			welriVex.addActor(man)
		}

		catData?.let {
			// The look timeout is drawn from the cat state's own sitDuration range, not from a
			// constant.
			lookTimer = randomIn(checkNotNull(it.state).sitDuration).toLong()
		}

		man.context.onChange.add(contextListener)
		catData?.let {
			checkNotNull(it.state).onStateChange.add(stateListener)
		}

		man.armatureStack().current().track().stop()
		resetDrinkUpTimer()
		resetLieTimer()
	}

	override fun update(dt: Long) {
		if (drinkUpTimer != -1L) {
			drinkUpTimer -= dt

			if (drinkUpTimer < 0) {
				drinkUpTimer = -1L
				startDrinkUp()
			}
		}

		if (drinkDownTimer != -1L) {
			drinkDownTimer -= dt

			if (drinkDownTimer < 0) {
				drinkDownTimer = -1L
				startDrinkDown()
			}
		}

		if (actionTimer != -1L) {
			actionTimer -= dt
			if (actionTimer < 0) {
				actionTimer = -1L
				// Each time actionTimer expires it attempts a drink and is always re-armed,
				// whether or not the drink happened.
				applyDrink()
				resetLieTimer()
			}
		}

		if (lookTimer != -1L) {
			lookTimer -= dt
			if (lookTimer < 0) {
				lookTimer = -1L
				needsScript = true
			}
		}

		if (idleTimer != -1L) {
			idleTimer -= dt
			if (idleTimer < 0) {
				idleTimer = -1L
				needsScript = true
			}
		}

		// A pending script waits while a drink plays, so the cat is never moved in the middle of a
		// clip.
		if (needsScript && !isDrinking) {
			runScript()
		}
	}

	override fun doEvent(e: RsEvent) {
		runScript()
	}

	private fun updateIdleState() {
		val cat = catData ?: return
		val state = checkNotNull(cat.state)
		val isLying = state.isOpen && state.isComfortable
		// Returns early when the timer already matches the state. For example, if the cat is not
		// lying and idleTimer is already counting, the running countdown is not restarted.
		if ((idleTimer == -1L) == isLying) {
			return
		}

		if (isLying) {
			idleTimer = -1L
		} else {
			idleTimer = randomIn(idleRange).toLong()
		}
	}

	fun tryDrinkUp() {
		if (!canDrink()) {
			return
		}

		startDrinkUp()
	}

	companion object {
		/**
		 * Timer bounds, in the same units as dt. For example, a draw of 5000 with dt 16 expires on
		 * the 313th update, since 5000 − 313·16 = −8.
		 */
		private val drinkUpRange = NotificationExtras(5000.0f, 60000.0f)
		private val drinkDownRange = NotificationExtras(2000.0f, 4000.0f)
		private val lieRange = NotificationExtras(5000.0f, 60000.0f)
		private val idleRange = NotificationExtras(2000.0f, 10000.0f)
	}
}
