/*
 * Plays three looping ocean sounds whose volumes follow the current wind speed from the landscape
 * context. The loops come from an OceanLoopTask in the order gust, wave, foam. They start silent
 * and stay paused unless the layer is enabled, and activating or enabling the layer changes
 * pausing and recomputes the volumes. While the layer is both active and enabled it listens to
 * context changes, so each change recomputes the volumes. The companion builds the load task and
 * records use of the sound pack when loading starts.
 */
package water

import landscapecontext.LandscapeContext
import math.MathUtils
import core.Platform
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.file.LocalFile
import rs.lib.mp.file.ZipDownloadTask
import rs.lib.mp.task.TaskEvent
import app.tasks.Sound
import sound.SoundLayer
import sound.SoundLoopTask
import app.tasks.SoundManager
import app.tasks.SoundFactory
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.appdata.AppdataServer
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.pow

class OceanSoundLayer(landscapeContext: LandscapeContext, private val loadTask: OceanLoopTask): SoundLayer(landscapeContext.stage) {
    private val context = landscapeContext
    /**
     * These indices depend on the order of sounds in createTask: ocean1 is the gust loop, ocean2
     * the wave loop and ocean3 the foam loop.
     */
    private val gustLoop = loadTask.loops[0]
    private val waveLoop = loadTask.loops[1]
    private val foamLoop = loadTask.loops[2]

    init {
        gustLoop.setVolume(0f)
        waveLoop.setVolume(0f)
        foamLoop.setVolume(0f)
        gustLoop.setPaused(!isEnabled)
        waveLoop.setPaused(!isEnabled)
        foamLoop.setPaused(!isEnabled)
    }

    class OceanLoopTask(pool: SoundManager, dir: LocalFile, val loops: Array<Sound>): SoundLoopTask(pool, dir, loops)

    /**
     * Update context listener if both layer is active and sound layer is enabled.
     */
    private fun updateListener() {
        val needListener = isActive && isEnabled
        val hasListener = context.onChange.hasListener(this::onLandscapeContextChange)
        /**
         * Returning when the two states already match keeps the listener from being added twice.
         */
        if (needListener == hasListener) return
        if (needListener) {
            context.onChange.add(this::onLandscapeContextChange)
        }
        else {
            context.onChange.remove(this::onLandscapeContextChange)
        }
    }

    private fun updateVolumes() {
        val wind = context.weather.wind

        // A missing wind speed counts as calm: windFactor 0 gives waveFactor 0, so the wave and
        // foam loops are silent and only the gust loop plays, at 0.05.
        var windFactor = if (wind.speed.isProvided())
            WaterLayer.normalizeWind(wind.speed.value)
        else 0f

        windFactor = windFactor.toDouble().pow(1.5).toFloat()
        // waveFactor reaches 1 when windFactor is 0.5 and falls to 0 when windFactor is 0 or 1.
        // Example: a normalized wind of 0.5 becomes a windFactor of about 0.354 after the power of
        // 1.5. That gives a waveFactor of about 0.707, a gust volume of about 0.028, a wave volume
        // of about 0.085 and a foam volume of about 0.077.
        val waveFactor = 1f - abs(windFactor - 0.5f) * 2
        // The max with 0.5 keeps the last factor at 0.5 or more, so calm air still gives the gust
        // loop a volume of 0.05.
        gustLoop.setVolume((1f - windFactor) * (1f - waveFactor * 0.8f) * 0.5f * 0.2f * max(MathUtils.clamp(windFactor * 10, 0f, 1f), 0.5f))
        waveLoop.setVolume(waveFactor * 0.5f * 0.8f * 0.3f)
        foamLoop.setVolume((1f - waveFactor * 0.8f) * 0.5f * 1f * windFactor)
    }

    override fun dispose() {
        gustLoop.dispose()
        waveLoop.dispose()
        foamLoop.dispose()
        context.onChange.remove(this::onLandscapeContextChange)
    }

    //region events
    override fun onActiveChanged(active: Boolean) {
        gustLoop.setPaused(!active)
        waveLoop.setPaused(!active)
        foamLoop.setPaused(!active)
        updateListener()
        // Volumes are refreshed on activation because wind changes are not heard while the layer
        // is not listening.
        if (active && isActive) {
            updateVolumes()
        }
    }

    override fun onEnabledChanged(enabled: Boolean) {
        if (enabled && isEnabled) {
            // to update wind factor in volume
            updateVolumes()
        }
        // play() runs on every enabled change; the pause flags set just after it decide whether
        // the loops are heard.
        gustLoop.play()
        waveLoop.play()
        foamLoop.play()
        gustLoop.setPaused(!isEnabled)
        waveLoop.setPaused(!isEnabled)
        foamLoop.setPaused(!isEnabled)
        updateListener()
    }

    @Suppress("UNUSED_PARAMETER")
    fun onLandscapeContextChange(event: DeltaEvent) {
        updateVolumes()
    }
    //endregion

    companion object {

        fun createTask(landscapeContext: LandscapeContext, dir: LocalFile): OceanLoopTask {
            // Throws IllegalStateException when the landscape context has no sound manager.
            val pool = SoundFactory.create(landscapeContext.soundManager ?: throw IllegalStateException("Required value was null."))
            val task = OceanLoopTask(pool,
                dir,
                arrayOf(
                    pool.getSound(dir.path + "/ocean1.ogg"),
                    pool.getSound(dir.path + "/ocean2.ogg"),
                    pool.getSound(dir.path + "/ocean3.ogg"))
            )
            // Because of this subscription, the sound pack is marked as used each time the task
            // starts.
            task.onStartSignal.subscribe(this::onLoadStarted)
            return task
        }

        @Suppress("UNUSED_PARAMETER")
        private fun onLoadStarted(event: TaskEvent) {
            markSoundPackUsed()
        }

        fun createSoundPackInfo(): ZipDownloadTask {
            val waterUrl = AppdataServer.SERVER_URL + "/water"
            return ZipDownloadTask("ocean_sound_pack", 0, waterUrl, "appdata/water")
        }

        private fun markSoundPackUsed() {
            // Marking file usage must run on the platform thread, and this assertion checks that
            // it does.
            Platform.getThreadController().assertThread()
            YoModel.appdataRepo.markFileUsage("water/ocean_sound_pack_0", 604800000L)
        }
    }
}
