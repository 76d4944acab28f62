package controllers

import app.host3.Host

/**
 * A controller that hears when the app comes to the foreground: [onActivityStart] runs each time
 * an activity starts while no other activity of the app was started.
 */
abstract class BaseController {
    private val lifecycle = Host.appLifecycleCallbacks
    private var wasInBackground = lifecycle.isInBackground

    init {
        lifecycle.stateChanged.add { onLifecycleStateChange() }
    }

    private fun onLifecycleStateChange() {
        val inBackground = lifecycle.isInBackground
        if (wasInBackground && !inBackground) {
            onActivityStart()
        }
        wasInBackground = inBackground
    }

    abstract fun onActivityStart()
}
