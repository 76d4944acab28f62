package rs.lib.mp.thread

import core.Platform

class DeferredAction(
    private var function: () -> Unit,
    private val name: String,
    controller: ThreadController?
) {

    /**
     * One fixed lambda instance so the deferrer can find and remove it by identity.
     */
    private val runner_: () -> Unit = { invokeFunction() }
    private var controller: ThreadController
    private var deferrer: Deferrer
    /**
     * True while no call of the function is pending.
     */
    var isEnabled = true
        private set

    /**
     * Runs the pending call right away, if one is scheduled.
     */
    fun invalidate() {
        controller.runOrPost { runOrSchedule() }
    }

    /**
     * Deactivates this action instance blocking it to be called.
     */
    fun deactivate() {
        controller.runOrPost { deactivateInternal() }
    }

    fun onInvalidate() {
    }

    /**
     * Schedules a call of the function on the deferrer.
     */
    fun activate() {
        controller.runOrPost { activateInternal() }
    }

    private fun runOrSchedule() {
        // Nothing pending means nothing to run now.
        if (isEnabled) return
        // Clears the pending deferrer entry first so the function is not called a second time by
        // the deferrer.
        deactivate()
        runner_.invoke()
    }

    /**
     * Removes the pending call from the deferrer.
     */
    private fun deactivateInternal() {
        if (isEnabled) return
        isEnabled = true
        deferrer.remove(runner_)
    }

    private fun invokeFunction() {
        isEnabled = true
        function.invoke()
    }

    private fun activateInternal() {
        if (!isEnabled) {

            // Already scheduled
            return
        }
        isEnabled = false
        // A disposed controller leaves the action marked pending but never queues it.
        if (controller.isDisposed) return
        deferrer.defer(runner_, name)
    }

    init {
        // Falls back to the current thread's controller, then to the main one.
        var controller = controller
        if (controller == null) {
            controller = Platform.currentThreadController()
            if (controller == null) {
                controller = Platform.mainThreadController()
            }
        }
        this.controller = controller
        deferrer = this.controller.deferrer
    }

    constructor(validate: () -> Unit, name: String) : this(validate, name, null)
}
