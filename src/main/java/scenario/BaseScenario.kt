/*
 * Runs the shared start-up sequence for timed scenario scripts. start turns updates off, calls the
 * subclass's setupScenario, then turns updates back on only at the end of a five-step chain of
 * deferred posts. A subclass calls openScene during setup. openScene can wait for a landscape to
 * open, then applies the debug season and resets the wheel transform. It then waits for any
 * pending season load, selects the track and finally calls beginScenario. beginScenario and the
 * re-enabling of updates follow separate deferred paths, so neither is ordered against the other
 * here.
 */
package scenario

import d7.TimerScript
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.event.VoidEventListener
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.thread.Deferrer
import rs.lib.mp.thread.ThreadControllerRegistry

abstract class BaseScenario(controller: ScenarioController) : TimerScript() {

    protected var controller = controller
    protected var lastRefreshTime = 0f

    /**
     * Track id handed to selectTrack. It is never reassigned here, so every scenario uses this
     * mode.
     */
    private var landscapeMode: String = "daySwipe"
    /**
     * Set by openScene. While it is null, applyDebugSettings leaves the day model's season
     * untouched.
     */
    private var debugSeasonId: String? = null

    /**
     * A single shared instance, added to the open-landscape task's finish signal, so settings are
     * applied only after the landscape has opened.
     */
    private val finishListener = object : ObjectEventListener<TaskEvent> {
        override fun onEvent(value: TaskEvent) {
            applyDebugSettings()
        }
    }

    /**
     * Works from the window's current landscape HUD, so it must run after any landscape switch has
     * finished.
     */
    private fun applyDebugSettings() {
        val window = controller.window

        if (debugSeasonId != null) {
            window.sceneModel.momentModel.day.debugSeasonId = debugSeasonId
        }

        val landscapeHud = window.glView.landscapeHud
        val landscapeController = landscapeHud.landscapeController
        val wheelControl = landscapeController.nest.controller
        wheelControl.resetTransform()

        val landscape = landscapeHud.landscape
        // With a season load pending, selecting the track now would act on the landscape before
        // the season is ready.
        if (landscape.hasSeasonLoadPending()) {
            // wait for the season to load before switching the mode
            landscape.loadedSignal.add(object: VoidEventListener {
                override fun onEvent() {
                    // The listener removes itself, so a later loadedSignal dispatch does not
                    // select the track or call beginScenario again.
                    landscape.loadedSignal.remove(this)
                    applyLandscapeMode()
                }
            })
            // Returning here keeps applyLandscapeMode from running twice.
            return
        }
        applyLandscapeMode()
    }

    private fun applyLandscapeMode() {
        val landscapeHud = controller.window.glView.landscapeHud
        landscapeHud.landscape.selectTrack(landscapeMode)
        beginScenario()
    }

    /**
     * A null landscapeId keeps the current landscape and applies the settings immediately.
     */
    protected fun openScene(landscapeId: String?, seasonId: String?) {
        val window = controller.window
        debugSeasonId = seasonId
        if (landscapeId != null) {
            window.openLandscape(landscapeId, true).onFinishSignal.add(finishListener)
        } else {
            applyDebugSettings()
        }
    }

    protected abstract fun setupScenario()

    protected abstract fun beginScenario()

    /**
     * checkNotNull throws IllegalStateException if no thread controller is registered for the
     * calling thread.
     */
    override fun start() {
        super.start()

        // disable update while global initialization
        setUpdateEnabled(false)

        setupScenario()

        // updates are enabled again after a chain of deferred calls
        checkNotNull(ThreadControllerRegistry.currentController).deferrer.let { deferrer: Deferrer ->
            deferrer.scheduleApply()
            // The first of five posts. Each stage posts the next, and handleFinish also schedules
            // an apply, so updates resume on the fifth deferred run.
            deferrer.post { BaseScenario.handleFinish(deferrer, this) }
        }
    }

    companion object {
        private fun handleFinish(deferrer: Deferrer, runnable: BaseScenario) {
            deferrer.scheduleApply()
            deferrer.post { BaseScenario.deferStage2(deferrer, runnable) }
        }

        private fun deferStage2(deferrer: Deferrer, runnable: BaseScenario) {
            deferrer.post { BaseScenario.deferStage3(deferrer, runnable) }
        }

        private fun deferStage3(deferrer: Deferrer, runnable: BaseScenario) {
            deferrer.post { BaseScenario.deferStage4(deferrer, runnable) }
        }

        private fun deferStage4(deferrer: Deferrer, runnable: BaseScenario) {
            deferrer.post { BaseScenario.deferStage5(deferrer, runnable) }
        }

        private fun deferStage5(deferrer: Deferrer, runnable: BaseScenario) {
            // Records when updates resume, as wall-clock milliseconds stored in a Float.
            runnable.lastRefreshTime = System.currentTimeMillis().toFloat()
            runnable.setUpdateEnabled(true) // enable update
        }
    }

}
