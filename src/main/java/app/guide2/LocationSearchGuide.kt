/*
 * Runs a guide that highlights the header's location button until the location manager reports a
 * fixed home id, then finishes. Starting subscribes to location changes and posts the button setup
 * to the render thread. Resuming restarts a timer whose tick sets up the button only if it is not
 * set yet, and pausing stops that timer. Finishing unsubscribes, stops the timer and posts the
 * button's guide stop, so buttonController is only read and written from tasks posted to the
 * render thread.
 */
package app.guide2

import core.Log
import header.HeaderLocationButton
import rs.lib.mp.event.Event
import rs.lib.mp.event.ObjectEventListener
import app.services.CrashlyticsFacade
import app.time.GuideTimer
import yo.lib.mp.model.YoModel

class LocationSearchGuide(host: GuideHost) : GuideBase(host) {
    private var buttonController: HeaderLocationButton? = null
    private val myTimer = GuideTimer(5000L, 1)

    private val myTimerListener = object : ObjectEventListener<GuideTimer> {
        override fun onEvent(value: GuideTimer) {
            window.glThreadController.post({
                if (this@LocationSearchGuide.disposed) return@post
                // The setup posted at start may already have set the controller, so a second
                // startGuide() is skipped here.
                if (buttonController != null) return@post
                val controller = checkNotNull(screen.header.regularView)
                controller.startGuide()
                buttonController = controller
            })
        }
    }

    private val locationListener = object : ObjectEventListener<Event> {
        override fun onEvent(value: Event) {
            // Every location change is checked, not just home changes, and the guide finishes only
            // once a fixed home id exists.
            if (YoModel.locationManager.getFixedHomeId() != null) {
                onHomeSelected()
            }
        }
    }

    init {
        myTimer.onTick.add(this.myTimerListener)
    }

    private fun onHomeSelected() {
        Log.i("InitialLocaitonSearchGuide.onHomeSelected()")
        finish()
    }

    override fun doDispose() {
    }

    override fun doStart() {
        val locationManager = YoModel.locationManager
        val fixedHomeId = locationManager.getFixedHomeId()
        if (fixedHomeId != null) {
            // A guide started with a home already chosen has nothing to do, so it reports the
            // state and finishes without subscribing.
            CrashlyticsFacade.reportException(IllegalStateException("InitialLocationSearchGuide.doStart(), homeId is already selected"))
            finish()
            return
        }
        locationManager.onChange.add(this.locationListener)
        window.glThreadController.post({ createButtonController() })
    }

    override fun doPaused() {
        myTimer.stop()
    }

    override fun doResumed() {
        // if home has been already selected while in paused, we will get a locationListener event and then will be disposed
        if (YoModel.locationManager.getFixedHomeId() == null) {
            myTimer.reset()
            myTimer.start()
        }
    }

    override fun doFinish() {
        YoModel.locationManager.onChange.remove(this.locationListener)
        if (myTimer.isRunning()) {
            myTimer.stop()
        }
        // Posted to the render thread, matching where the controller was set; the button's
        // highlight ends with the guide.
        window.glThreadController.post({
            buttonController?.stopGuide()
            clearButtonController()
        })
    }

    private fun clearButtonController() {
        if (this.disposed) return
        if (buttonController == null) return
        buttonController = null
    }

    private fun createButtonController() {
        if (this.disposed) return
        // Unlike the timer path, which skips quietly, this path treats an already set controller
        // as an error.
        if (buttonController != null) throw RuntimeException("unexpected state, myButtonController != null")
        val buttonController = checkNotNull(screen.header.regularView)
        buttonController.startGuide()
        this.buttonController = buttonController
    }
}
