/*
 * Batches lambdas deferred on one controller's thread and runs them together in a single posted
 * pass. defer appends to the queue and posts the apply pass only if none is scheduled or running.
 * The pass drains repeatedly, so work deferred while draining runs in the same pass. remove drops
 * a queued item or cancels one in the batch being drained, and destroy turns remove into a no-op
 * and clears the queue.
 */
package rs.lib.mp.thread

import app.services.CrashlyticsFacade
import core.Log

class Deferrer(private var threadController: ThreadController) {
    private var myIsApplying = false
    private var myIsScheduled = false
    private var myIsDestroyed = false
    private val myApplyRunnable: () -> Unit
    private var myQueue: MutableList<DeferredItem>
    private var myPendingQueueSnapshot: MutableList<DeferredItem>

    init {
        myApplyRunnable = { runScheduledApply() }
        myQueue = mutableListOf()
        myPendingQueueSnapshot = mutableListOf()
    }

    private fun runApply() {
        myApplyRunnable.invoke()
    }

    private fun runScheduledApply() {
        myIsScheduled = false
        applyAll()
    }

    /**
     * Swaps in a fresh queue before running, so items deferred by running lambdas wait for the
     * next drain; the snapshot stays visible to remove until the loop ends.
     */
    private fun drainQueue() {
        val queue = myQueue
        val snapshot = queue
        myQueue = mutableListOf()
        myPendingQueueSnapshot = snapshot

        for (item in snapshot) {
            if (item.isCancelled) continue
            item.lambda.invoke()
        }

        myPendingQueueSnapshot = mutableListOf()
    }

    private fun applyAll() {
        myIsApplying = true
        var step = 0

        // Each drain counts as one step, and the loop stops after 121 drains. A chain where each
        // lambda defers the next and ends after 6 drains leaves step at 6 and triggers the
        // many-steps report.
        while (myQueue.isNotEmpty()) {
            step += 1
            drainQueue()
            if (step > 120) {
                break
            }
        }

        myIsApplying = false
        if (myQueue.isNotEmpty()) {
            val error = IllegalStateException(
                "Deferrer.apply(), myQueue is not empty in the end, myQueue.length=${myQueue.size}"
            )
            CrashlyticsFacade.recordException(error)
            drainQueue()
            Log.debug("after fix, myQueue.length=${myQueue.size}")
        }

        if (step > 120) {
            CrashlyticsFacade.recordException(
                IllegalStateException("Deferrer.apply(), too many steps, program is unstable, n=$step")
            )
        } else if (step > 5) {
            CrashlyticsFacade.recordException(
                IllegalStateException("Deferrer.apply(), many steps, be careful, n=$step")
            )
        }
    }

    fun defer(runnable: () -> Unit, name: String) {
        threadController.assertThread()
        val item = DeferredItem(runnable, name)
        myQueue.add(item)

        // While applying, the running loop picks up the new item, so no second pass is posted.
        if (myIsScheduled || myIsApplying) return

        myIsScheduled = true
        threadController.postLambda(myApplyRunnable)
    }

    /**
     * Runs the deferred work now.
     */
    fun flush() {
        applyAll()
    }

    fun post(lambda: () -> Unit) {
        threadController.postLambda(lambda)
    }

    fun scheduleApply() {
        threadController.runOrPost { runApply() }
    }

    fun remove(f: () -> Unit) {
        threadController.assertThread()
        if (myIsDestroyed) return

        for (cancelled in myPendingQueueSnapshot) {
            if (f !== cancelled.lambda) continue
            cancelled.isCancelled = true
            break
        }

        val index = myQueue.indexOfFirst { it.lambda === f }
        if (index == -1) return
        myQueue.removeAt(index)
    }

    fun destroy() {
        myIsDestroyed = true
        myQueue.clear()
    }

    companion object
}
