/*
 * onStart resets the index and calls next, which aims the man at the next step's street and place
 * or finishes past the last. Each onUpdate walks him; on arrival it advances, or first runs the
 * step's sit task.
 */
package town

import script.Script
import street.ManAction

/**
 * Walks [man] to each step in turn, runs what the step does there, and finishes after the last.
 */
open class ScriptSequence(man: Man, private val steps: List<ManAction>) : ManScript(man) {
    private var index = -1
    private var waiting = false

    override fun onStart() {
        index = -1
        next()
    }

    private fun next() {
        index++
        if (index >= steps.size) {
            finish()
            return
        }
        val step = steps[index]
        man.street = step.street
        man.walkTo(step.worldX, step.depth)
    }

    override fun onUpdate(dt: Long) {
        if (waiting || index >= steps.size) return
        if (!man.walk(dt)) return
        val step = steps[index]
        val task: Script? = step.createSitTask(man)
        if (task == null) {
            next()
            return
        }
        // Blocks onUpdate while the step's task runs.
        waiting = true
        runScript(task, object : Script.ActionListener {
            override fun onFinish(script: Script) {
                waiting = false
                // A task that ends after this sequence stopped running leaves the index unchanged.
                if (isRunning) next()
            }
        })
    }

    override fun onStop() {
        man.stopWalking()
    }

    override fun onCancel() {
        man.stopWalking()
    }
}
