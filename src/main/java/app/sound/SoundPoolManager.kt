/*
 * Wraps an Android SoundPool for a parent SoundManager. The native pool is built in a task posted
 * to the main thread, so native stays uninitialized until that task runs. Load completions are
 * forwarded through soundLoadEvent to each SoundLoadTask. Sounds are kept by path and by sample
 * id, and registration is posted to threadController. Auto-pause follows the explicit paused flag
 * and manager.volume. It is re-evaluated on the main thread after setPaused and on each onChange
 * event.
 */
package app.sound

import android.media.AudioAttributes
import android.media.AudioManager
import android.media.SoundPool
import android.util.SparseArray
import core.Platform
import app.tasks.Sound
import app.tasks.SoundManager
import rs.lib.mp.event.MotionSignal
import rs.lib.mp.event.ObjectEventListener
import kotlin.math.max
import kotlin.math.min

class SoundPoolManager(manager: SoundManager, val streamType: Int = AudioManager.STREAM_MUSIC) : SoundManager(manager) {

    /**
     * Maps SoundPool sample ids to sounds, in parallel with the path-keyed sounds map.
     */
    private val soundsById = SparseArray<PooledSound>()
    private val loadCompleteListener = SoundPool.OnLoadCompleteListener { soundPool, sampleId, status ->
        Platform.mainThread.checkThread()
        soundLoadEvent.dispatch(AndroidSoundLoadEvent(sampleId, status))
    }

    val soundLoadEvent = MotionSignal<AndroidSoundLoadEvent>()
    private var paused = false

    /**
     * Assigned only by initSoundPool once its posted task runs.
     */
    lateinit var native: SoundPool

    val soundPool: SoundPool
        get() = native

    private val pauseStateListener = object : ObjectEventListener<Any?> {
        override fun onEvent(e: Any?) {
            Platform.mainThread.checkThread()
            // Change events that arrive after dispose are ignored.
            if (this@SoundPoolManager.isDisposed) {
                return
            }
            updateAutoPause()
        }
    }

    init {
        ourCount++
        Platform.mainThread.post { Companion.initSoundPool(manager, this) }
    }

    fun addSound(sound: PooledSound, id: Int, path: String) {
        Platform.mainThread.checkThread()
        // Registration runs on threadController, the same thread that dispose and play check.
        threadController.post { Companion.registerSound(this, path, sound, id) }
    }

    /**
     * Unloads the sample of a sound that is disposed.
     */
    fun releaseSound(sound: PooledSound) {
        soundsById.remove(sound.soundId)
        // The id is removed from the map before the native sample is unloaded.
        native.unload(sound.soundId)
    }

    /**
     * True while the pool is paused as a whole, explicitly or by a muted volume.
     */
    fun isSuspended(): Boolean = paused || manager.volume == 0f

    override fun createSound(path: String): Sound {
        return PooledSound(this, path)
    }

    override fun dispose() {
        // Must run on threadController. Native release is then posted to the main thread, whose
        // isInitialized check covers a pool that was never built.
        threadController.checkThread()
        ourCount--
        for (item in sounds.entries) {
            (item.value as Sound).dispose()
        }
        sounds.clear()
        soundsById.clear()
        Platform.mainThread.post { Companion.releasePool(this) }
    }

    override fun setPaused(isPaused: Boolean) {
        // Posted to the main thread. The request is dropped if the manager is disposed before it
        // runs.
        Platform.mainThread.post { Companion.setPausedState(this, isPaused) }
    }

    override fun play(path: String, volume: Float, pan: Float, priority: Int) {
        threadController.checkThread()
        val sound = requireSound(path)
        // Volume is clamped to 0..1 and pan to −1..1. For example, volume 1.5 becomes 1 and pan −3
        // becomes −1.
        val value = min(1f, max(0f, volume))
        sound.setVolume(value)
        val shift = min(1f, max(-1f, pan))
        sound.setPan(shift)
        sound.setPriority(priority)
        sound.play()
    }

    private fun updateAutoPause() {
        Platform.mainThread.checkThread()
        // While disabled, the current pause state is left as it is.
        if (!isEnabled) return
        // Pause while paused explicitly or while the volume is muted
        var pause = !(!paused && manager.volume != 0f)
        // Until native is built nothing happens. The pause state is applied again on the next call
        // after that.
        if (this::native.isInitialized) {
            if (pause) {
                native.autoPause()
            } else {
                native.autoResume()
            }
        }
    }

    companion object {
        private var ourCount: Long = 0

        private fun initSoundPool(manager: SoundManager, soundManager: SoundPoolManager) {
            // The listener is added when the pool is built and removed in releasePool.
            manager.onChange.addListener(soundManager.pauseStateListener)
            val builder = SoundPool.Builder()
            // At most eight streams play at once.
            builder.setMaxStreams(8)
            val attrBuilder = AudioAttributes.Builder()
            attrBuilder.setLegacyStreamType(soundManager.streamType)
            val attrsBuilt = attrBuilder.build()
            builder.setAudioAttributes(attrsBuilt)
            val soundPoolLocal = builder.build();
            soundManager.native = soundPoolLocal
            soundPoolLocal.setOnLoadCompleteListener(soundManager.loadCompleteListener)
        }

        private fun releasePool(soundManager: SoundPoolManager) {
            if (soundManager::native.isInitialized) {
                // The completion listener is cleared before release so no events arrive
                // afterwards.
                soundManager.native.setOnLoadCompleteListener(null)
                soundManager.native.release()
            }
            soundManager.manager.onChange.removeListener(soundManager.pauseStateListener)
        }

        private fun setPausedState(soundManager: SoundPoolManager, isPaused: Boolean) {
            if (soundManager.isDisposed) return
            soundManager.paused = isPaused
            soundManager.updateAutoPause()
        }

        private fun registerSound(soundManager: SoundPoolManager, path: String, sound: PooledSound, id: Int) {
            // Both maps must hold the sound so that it can be found by path and by id.
            soundManager.sounds.put(path, sound)
            soundManager.soundsById.put(id, sound)
        }
    }
}
