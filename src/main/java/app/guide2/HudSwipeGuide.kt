/*
 * Runs a timed guide that hands its HUD index to the window's status controller, starts it on the
 * GL thread and finishes on the UI thread after the first event that controller dispatches. A
 * companion field holds the live instance. Building a second one while that field is set records
 * an exception but still replaces it. Disposal clears the field and posts the controller's release
 * to the GL thread.
 */
package app.guide2

import core.DebugFlags
import core.Platform
import guide.TutorialMomentTouchController
import app.services.CrashlyticsFacade
import window.AppWindow
import rs.lib.mp.event.ObjectEventListener
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.options.GeneralSettings

class HudSwipeGuide(host: GuideHost): TimedGuide(host) {
    init {
        if (ourInstance != null) {
            CrashlyticsFacade.recordException(IllegalStateException("ourInstance is not null"))
        }
        ourInstance = this
    }
    private var guide: TutorialMomentTouchController? = null
    private var hudIndex = 0
    private val sessionListener = SessionListener()

    companion object {
        private var ourInstance: HudSwipeGuide? = null
        // Only true while at least one of the swipe-up or swipe-down flags is still unset, the
        // swipe-down tutorial is neither complete nor cancelled, and there have been at least 15
        // activity sessions or the debug flag is on.
        fun shouldShow(): Boolean {
            val ok = !GeneralOptions.wasHudSwipedUp || !GeneralOptions.wasHudSwipedDown
            return ok && !GeneralOptions.isTutorialSwipeDownComplete &&
                    !GeneralOptions.isTutorialSwipeDownCancelled &&
                    (GeneralSettings.activitySessionCount >= 15L || DebugFlags.isDebug)
        }

    }

    override fun doLaunch() {
        val window = window
        // The window is read once here, so the posted GL-thread callback uses that same window.
        window.glThreadController.post { onWindowReady(window) }
    }

    /**
     * Only takes effect if called before the GL-thread callback runs, because onWindowReady copies
     * the value into the controller once.
     */
    fun setHudIndex(hudIndex: Int) {
        this.hudIndex = hudIndex
    }

    override fun doDispose() {
        super.doDispose()
        window.glThreadController.post { releaseTutorial() }
        ourInstance = null
    }

    private fun releaseTutorial() {
        guide?.dispose()
        guide = null
    }

    private fun onWindowReady(window: AppWindow) {
        // If disposal happened before this callback ran, the controller is never started or
        // subscribed.
        if (disposed) return
        val status = window.statusController
        guide = status
        status.hudIndex = hudIndex
        status.events.add(sessionListener)
        status.start()
    }

    private inner class SessionListener: ObjectEventListener<Any?> {
        override fun onEvent(event: Any?) {
            // The listener removes itself, so only the first event leads to finish.
            val status = checkNotNull(guide)
            status.events.remove(this)
            Platform.runOnUiThread {
                // Both checks are repeated on the UI thread because the guide may finish or be
                // disposed between the event and this run.
                if (finishPending) return@runOnUiThread
                if (disposed) return@runOnUiThread
                finish()
            }
        }
    }
}
