/*
 * Tracks the live instance in a companion field. A second construction records an exception but
 * still takes the field, and doDispose() clears it. Launching shows the rate dialog and finishes.
 */
package app.guide2

import app.services.CrashlyticsFacade

class SingleInstanceGuide(inspector: GuideHost) : TimedGuide(inspector) {

    init {
        if (ourInstance != null) {
            CrashlyticsFacade.recordException(IllegalStateException("ourInstance is not null"))
        }
        ourInstance = this
    }

    companion object {
        private var ourInstance: SingleInstanceGuide? = null
    }

    override fun doLaunch() {
        window.nativeUi.showRateDialog()
        finish()
    }

    override fun doDispose() {
        super.doDispose()
        ourInstance = null
    }
}
