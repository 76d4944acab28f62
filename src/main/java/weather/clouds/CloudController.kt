/*
 * Drives when decorative clip sprites appear on the sky's clouds. A timer fires after a random
 * delay, asks the spawner for one new sprite and rerolls its delay; it runs only while the context
 * is enabled and the sky is active. A play event instead schedules a staggered batch, but only for
 * a few cloud states. Both paths go through runWhenReady, which loads the clouds atlas on first
 * use and hands it to the spawner before any action can create sprites, and dispose detaches the
 * listeners, stops the timer and cancels a pending load.
 */
package weather.clouds

import app.time.GuideTimer
import yo.lib.mp.gl.landscape.context.LandscapeContextDelta
import util.RandomUtils
import rs.lib.mp.event.Event
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.AtlasRenderer
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import core.HostTask
import math.Range

/**
 * Loads the clouds atlas lazily, on first use.
 */
class CloudController(cumulusBox: CumulusBox) {
    companion object {
    }

    /**
     * Action to run when the first atlas load finishes; only the action passed with that first
     * load is kept.
     */
    private var onLoaded: HostTask? = null

    /**
     * Only full context deltas re-read the enabled flag; partial deltas are ignored.
     */
    private val contextListener = ObjectEventListener<Event> { event ->
        val delta = event.data as LandscapeContextDelta
        if (delta.full) {
            setEnabled(box.context.isEnabled())
        }
    }

    /**
     * Each tick spawns one sprite and arms the timer again with a fresh random delay, so spawns
     * come at irregular intervals.
     */
    private val timerListener = ObjectEventListener<GuideTimer> {
        onSkyStart()
        restartTimer()
    }

    private val startAction = object : HostTask {
        override fun run() {
            host.spawner.spawnNext()
        }
    }

    private val playAction = object : HostTask {
        override fun run() {
            // Batch spawns happen only for the three states listed in isCloudy and only while the
            // host is playing.
            if (!isCloudy || !host.isPlay) return
            host.spawner.scheduleSpawns()
        }
    }

    val box: CumulusBox

    private var loader: AtlasRenderer? = null
    private var visible = false
    private var skyActive = false

    private val host: CloudHost
        get() = box.host

    private val timer: GuideTimer

    init {
        box = cumulusBox
        timer = GuideTimer(1000)
        timer.onTick.add(timerListener)
        val context = box.context
        context.onChange.add(contextListener)
        val enabled = context.isEnabled()
        // Both visible and skyActive start false, so this cannot start the timer; it starts only
        // after setSkyActive(true) while enabled.
        setEnabled(enabled)
    }

    private fun restartTimer() {
        // The delay is drawn between 0 and 40 minutes in seconds and converted to milliseconds,
        // e.g. 600 s becomes 600000 ms.
        val delaySec: Float = RandomUtils.randomFloat(Range(0f, 40 * 60f))
        timer.setDelay((delaySec * 1000).toLong())
        timer.start()
    }

    fun dispose() {
        timer.onTick.remove(timerListener)
        timer.stop()
        val context = box.context
        context.onChange.remove(contextListener)
        loader?.cancel()
    }

    private val isCloudy: Boolean
        get() {
            val value = box.context.model.weather.sky.clouds.value
            return "partlyCloudy" == value || "fair" == value || "mostlyCloudy" == value
        }

    /**
     * The first call starts loading the atlas and runs the action on completion; calls during
     * loading are dropped, and after a failed or cancelled load actions never run.
     */
    private fun runWhenReady(action: HostTask) {
        val loader = loader
        if (loader == null) {
            loadAtlas(action)
            return
        }
        if (loader.isRunning) {
            // wait for the loader
            return
        }
        if (!loader.isSuccess) {
            return
        }
        action.run()
    }

    private fun loadAtlas(callback: HostTask?) {
        if (loader != null) {
            return
        }
        onLoaded = callback
        val stage = box.requireStage()
        val renderer = stage.renderer
        val task = AtlasRenderer(renderer, "landscape/sky/amelie_clouds", 4)
        task.onFinishCallback = loadListener
        // Set before the start: a load that cancels itself finishes inside start().
        loader = task
        task.start()
    }

    private val loadListener = Task2.FinishCallback { event: TaskEvent ->
        val task = checkNotNull(loader)
        // A cancelled load leaves the spawner without an atlas and never runs the pending action.
        if (task.isCancelled) return@FinishCallback
        host.spawner.atlas = task.requireAtlas()
        onLoaded?.run()
    }

    private fun setEnabled(enabled: Boolean) {
        if (visible == enabled) return
        visible = enabled
        updateTimer()
    }

    private fun updateTimer() {
        val timerActive = this.visible && this.skyActive
        // Returning when the timer already matches keeps a running timer from being restarted with
        // a new random delay.
        if (timer.isRunning() == timerActive) return
        if (timerActive) {
            restartTimer()
        } else {
            timer.stop()
        }
    }

    fun setSkyActive(active: Boolean) {
        if (this.skyActive == active) return
        this.skyActive = active
        updateTimer()
    }

    fun onSkyPlay() {
        runWhenReady(playAction)
    }

    fun onSkyStart() {
        runWhenReady(startAction)
    }
}
