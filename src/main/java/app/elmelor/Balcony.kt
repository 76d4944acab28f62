/*
 * Runs a balcony scene on a town landscape. A repeating timer with a random delay spawns one actor
 * from the town view, places it at a fixed scaled point and gives it a BalconyScript. When that
 * script finishes, the actor is disposed and the timer is armed again, so at most one actor exists
 * at a time. spawnScript is created in onStart and must exist before onAttachDob or any
 * scheduleSpawn call. onDetach cancels the timer and drops the actor, and the name "r" triggers an
 * immediate spawn.
 */
package app.elmelor

import core.FloatRange
import core.Log
import landscape3.LandscapePart
import town.Man
import people.BalconyScript
import rs.lib.mp.event.ObjectEventListener
import script.Script
import script.WalkAction
import street.StreetLife
import town.TownLandscape
import util.RandomUtils

class Balcony : LandscapePart() {
    /**
     * The actor currently on the balcony, or null when the balcony is free; spawnBalcony refuses
     * to run while it is set, and scheduleSpawn only arms the timer while it is null.
     */
    private var balconyItem: Man? = null
    /**
     * Repeating timer created in onStart; every method that touches it, including onDetach and
     * scheduleSpawn, needs onStart to have run first.
     */
    private lateinit var spawnScript: WalkAction

    /**
     * Spawns the balcony item and reschedules the spawn timer
     */
    private val scriptListener = object : Script.ActionListener {
        override fun onFinish(script: Script) {
            // Once the script reports itself finished the callback does nothing; otherwise it
            // spawns an actor and rearms the timer with a fresh random delay.
            if (script.isFinished) return
            spawnBalcony()
            scheduleSpawn()
        }
    }

    /**
     * Disposes the balcony item when its script finishes
     */
    private val itemDisposeListener = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            // The value is cast to Script.FinishEvent, so this listener must only be added to a
            // script's onFinish signal, as spawnBalcony does.
            val event = value as Script.FinishEvent
            // Removing itself first stops that same script from calling this listener again.
            event.script.onFinish.remove(this)
            if (balconyItem != null && !balconyItem!!.isDisposed) {
                balconyItem!!.dispose()
            }
            balconyItem = null
            // With balconyItem cleared, scheduleSpawn can arm the timer again.
            scheduleSpawn()
        }
    }

    companion object {
        /**
         * Bounds for the random delay passed to setDelay on each scheduling.
         */
        private val spawnDelayRange = FloatRange(1000f, 600000f)
    }

    override fun matchesName(name: String): Boolean {
        // The name "r" forces a spawn at once instead of waiting for the timer; this part claims
        // no other name.
        if (name == "r") {
            spawnBalconyNow()
            return true
        }
        return false
    }

    override fun onStart() {
        spawnScript = WalkAction()
        spawnScript.setTicker(context.stage.ticker)
        spawnScript.listener = (scriptListener)
    }

    override fun onDetach() {
        if (spawnScript.isRunning) spawnScript.cancel()
        if (balconyItem != null) {
            balconyItem!!.dispose()
            balconyItem = null
        }
    }

    override fun onDispose() {
        // spawnScript is lateinit and only set in onStart, so touching it before start would
        // throw.
        if (!started) return
        spawnScript.listener = null
    }

    override fun onAttachDob() {
        scheduleSpawn()
    }

    private fun findBalconyItem(): Man {
        val land = landscape as TownLandscape
        return checkNotNull(land.townView().welriVex()).createActor()
    }

    private fun spawnBalconyNow() {
        spawnBalcony()
    }

    private fun spawnBalcony() {
        if (balconyItem != null) {
            Log.log("Balcony.spawn(), Balcony is busy")
            return
        }
        // With a stage scale of 2 the actor is placed at x 80 and y 418, and its script starts
        // from y 20.
        val scale = stageScale
        val item = findBalconyItem()
        val xScreen = (40 * scale).toInt()
        item.projector = null
        item.screenX = xScreen.toFloat()
        item.screenY = 209 * scale
        // Shrinks the actor to 90% of the size createActor gave it.
        item.scale = (item.scale * 0.9).toFloat()
        item.isZOrderUpdateEnabled = false
        // Index 0 puts the actor first among the container's children.
        getContainer().addChildAt(item, 0)
        balconyItem = item
        val script = BalconyScript(item)
        script.setStartX(xScreen)
        script.setStartY((10 * scale).toInt())
        // The dispose listener frees the balcony when this script finishes.
        script.onFinish.add(itemDisposeListener)
        item.runScript(script)
    }

    private fun scheduleSpawn() {
        // All three conditions must hold to arm the timer; otherwise any running timer is
        // cancelled, so disabling the balcony or leaving play stops further spawns at the next
        // call.
        if ((StreetLife.balconyEnabled && balconyItem == null && isPlaying())) {
            if (spawnScript.isRunning) {
                spawnScript.cancel()
            }
            spawnScript.setDelay(RandomUtils.randomInRange(spawnDelayRange).toLong())
            spawnScript.setRepeat(true)
            spawnScript.start()
        } else if (spawnScript.isRunning) {
            spawnScript.cancel()
        }
    }
}
