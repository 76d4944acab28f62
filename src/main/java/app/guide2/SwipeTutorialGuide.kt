/*
 * Runs the swipe tutorial as a timed guide, logging analytics at start, at finish and when a
 * reminder launches. Launch posts the tutorial start to the render thread with the reminder flag.
 * The controller's finish event then updates options on the main thread and finishes the guide.
 */
package app.guide2

import core.Log
import core.Platform
import rs.lib.mp.event.ObjectEventListener
import app.services.AnalyticsFacade
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GeneralOptions

class SwipeTutorialGuide(host: GuideHost) : TimedGuide(host) {

    private var swipeReminder = false

    override fun doLaunch() {
        checkNotNull(window.stage) { "win.tutorialAtlasTask is null" }
        // The reminder flag must be set before launch, since it is read here and passed to the
        // controller in startSwipeTutorial().
        if (swipeReminder) {
            AnalyticsFacade.logEvent("screen_swipe_reminder", null)
        }

        window.glThreadController.post({startSwipeTutorial()})
    }

    override fun doStart() {
        super.doStart()
        AnalyticsFacade.logEvent("tutorial_begin", null)
    }

    override fun doFinish() {
        super.doFinish()
        AnalyticsFacade.logEvent("tutorial_complete", null)
    }

    override fun doDispose() {
        super.doDispose()
        val controller = window.getSwipeTutorialController()
        // Disposal detaches the listener and stops the controller even if the tutorial never
        // launched.
        controller.finishEvent().remove(tutorialListener)
        controller.stop()
    }

    private fun startSwipeTutorial() {
        if (disposed) return
        val controller = window.getSwipeTutorialController()
        controller.setReminder(swipeReminder)
        controller.finishEvent().add(this.tutorialListener)
        controller.start()
    }

    private val tutorialListener = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            val controller = window.getSwipeTutorialController()
            Log.i("onTimeSwipeTutorialFinish(), complete=" + controller.isComplete())

            // A reminder counts as shown when the controller is complete or reports step 1, and
            // the counter bump is posted on its own, separately from finish().
            Platform.mainThread().post { if (swipeReminder && (controller.isComplete() || controller.getStep() == 1)) GeneralOptions.screenSwipeGuideRemindCounter += 1 }
            if (!controller.isComplete()) {
                Platform.mainThread().post { finish() }
                return
            }
            Platform.mainThread().post {
                if (swipeReminder) {
                    AnalyticsFacade.logEvent("screen_swipe_reminder_complete", null)
                }
                // Only a completed tutorial is recorded, and the options are applied before
                // finishing.
                GeneralOptions.tutorialComplete = true
                YoModel.options.apply()
                finish()
            }
        }
    }

    fun getSwipeReminder(): Boolean {
        return swipeReminder
    }

    fun setSwipeReminder(swipeReminder: Boolean) {
        this.swipeReminder = swipeReminder
    }
}
