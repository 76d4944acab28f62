/*
 * Batches layout validation of FlowGroup boxes on the stage's thread. scheduleValidation records
 * an invalid box in a pending set and activates one shared DeferredAction, which later runs
 * validateAllBoxes under stage.runAsCurrent. That pass drains the set, climbs from each box to its
 * outermost FlowGroup ancestor and validates downward through nested FlowGroup children. Each
 * visited box is removed from the set so it is not revisited. Scheduling and validation both throw
 * when called off the stage's thread.
 */
package ui.widgets

import core.DebugFlags
import core.Log
import core.Platform
import app.services.CrashlyticsFacade
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.Stage
import rs.lib.mp.thread.DeferredAction

open class BoxManager(private val stage: Stage) {
	private var validationTask: DeferredAction? = null
	private var invalidBoxSet: HashSet<FlowGroup>? = null

	/**
	 * Climbs parents only while they are FlowGroups: for A(FlowGroup) > B(FlowGroup) > C, C
	 * returns A once A's parent is not a FlowGroup.
	 */
	private fun getTopmostBox(box: FlowGroup): FlowGroup {
		var b = box
		var c: DisplayContainer? = box
		while (c != null) {
			c = c.parent
			if (c is FlowGroup) {
				b = c
			} else {
				break
			}
		}
		return b
	}

	private fun validateAllBoxes() {
		if (!stage.threadController.isCurrentThread()) {
			throw RuntimeException("Bad thread")
		}
		val map = invalidBoxSet ?: return
		// Detaching the set first means boxes scheduled during this pass go into a fresh set and
		// trigger a new activation.
		this.invalidBoxSet = null
		val startCount = map.size
		// iteration budget that stops an endless revalidation loop
		var count = 200
		while (map.isNotEmpty()) {
			val box = map.iterator().next()
			map.remove(box)
			val topmostBox = getTopmostBox(box)
			validateBox(map, topmostBox)
			count--
			val counted = 200 - count
			// With startCount 5, an exception is recorded on every pass from the 36th on.
			if (counted > startCount + 30) {
				val e = IllegalStateException("RsBoxManager.validateAllControls(), too many iterations, count=$counted, startCount=$startCount")
				CrashlyticsFacade.recordException(e)
			}
			if (count == 100) {
				Log.warning("looping")
			}
			if (count == 0) {
				val e = IllegalStateException("RsBoxManager.validateAllBoxes(), infinite loop, after ${200} attempts, terminated")
				CrashlyticsFacade.recordException(e)
				break
			}
		}
	}

	private fun validateBox(map: MutableSet<FlowGroup>, box: FlowGroup) {
		// The box is removed before the early returns, so a disposed, already valid or off-stage
		// box also leaves the pending set. Its children are visited only after it validates.
		map.remove(box)
		val t = Platform.getTimer()
		if (box.isDisposed) return
		if (!box.isInvalid()) return
		if (!box.isOnStage) return
		box.validate()
		if (DebugFlags.debug) {
			val time = Platform.getTimer() - t
			if (time > 0) {
				Log.info("box.validate(), name=$box $time")
			}
		}
		val n = box.children.size
		for (i in 0 until n) {
			val dob = box.getChildAt(i)
			if (dob is FlowGroup) {
				validateBox(map, dob)
			}
		}
	}

	/**
	 * Only the task is dropped and the pending set is kept, so those boxes are validated after the
	 * next scheduleValidation.
	 */
	fun cancelValidation() {
		validationTask?.onInvalidate()
		this.validationTask = null
	}


	fun scheduleValidation(box: FlowGroup) {
		if (!stage.threadController.isCurrentThread()) {
			Log.info("before the crash")
			val reporter = CrashlyticsFacade.Companion
			reporter.setString("stage.renderer.name", stage.renderer.name)
			reporter.setString("currentThreadController", Platform.getCurrentThreadController().toString())
			reporter.setString("mainThreadController", Platform.getMainThreadController().toString())
			throw IllegalStateException("Thread mismatch")
		}
		var task = validationTask
		if (task == null) {
			task = DeferredAction(
			{ stage.runAsCurrent(this::validateAllBoxes) }, "RsBoxManager.validateAllBoxes()")
			validationTask = task
		}
		var set = invalidBoxSet
		if (set == null) {
			set = HashSet()
			invalidBoxSet = set
		}
		set.add(box)
		task.activate()
	}
}
