/*
 * Runs a timed guide that, once launched, starts the window's dialog controller and finishes when
 * that controller's finish event fires, keeping a static reference to the live instance.
 */
package app.guide2

import core.Platform
import rs.lib.mp.event.ObjectEventListener
import app.services.CrashlyticsFacade

class SingletonGuide(host: GuideHost) : TimedGuide(host) {

    init {
        if (ourInstance != null) {
            // A second live instance is reported but still replaces the reference.
            CrashlyticsFacade.reportException(IllegalStateException("ourInstance is not null"))
        }
        ourInstance = this
    }

    override fun doLaunch() {
        window.glThreadController.post({attachListener()})
    }

    override fun doDispose() {
        window.glThreadController.post({window.dialogController.finishEvent.removeListener(readyListener)})
        super.doDispose()
        ourInstance = null
    }

    private val readyListener: ObjectEventListener<Any?> = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            if (disposed) return
            // The listener detaches itself on the first event, then finishes on the main thread
            // unless finishing is pending or the guide was disposed in the meantime.
            window.dialogController.finishEvent.removeListener(this)
            Platform.mainThread().post { if (finishPending || disposed) return@post
                finish()}
        }
    }

    private fun attachListener() {
        if (disposed) return
        val controller = window.dialogController
        controller.finishEvent.add(readyListener)
        controller.start()
    }

    companion object {
        private var ourInstance: SingletonGuide? = null
    }
}
