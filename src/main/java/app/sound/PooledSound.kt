/*
 * Plays a sound through a SoundPool shared via SoundPoolManager, loading it with a SoundLoadTask
 * created in createHandle. A play request sets pendingPlay and either starts the load or plays at
 * once if the sound is already loaded. onLoadTaskFinished posts playLoaded after a successful
 * load. syncStream starts a stream when the effective volume is positive and stops it when that
 * volume is zero, tracking the stream by streamId. Volume, pause, rate and manager events are
 * applied on the platform thread, guarded by isPlayingAllowed and isPlayingAllowedFlag from Sound.
 */
package app.sound

import android.media.AudioManager
import android.media.SoundPool
import core.Log
import core.Platform
import app.tasks.PlatformTask
import app.tasks.Sound
import rs.lib.mp.event.ObjectEventListener

class PooledSound(private val pool: SoundPoolManager, path: String): Sound(path) {
    /**
     * 0 means no active stream, matching SoundPool.play, which returns 0 when it fails.
     */
    private var streamId: Int = 0

    private val listener: ObjectEventListener<Any?> = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            // The volume is reapplied only when isPlayingAllowed() returns false.
            if (isPlayingAllowed()) return
            this@PooledSound.applyVolume()
        }
    }

    /**
     * tryStart sets this and stopPending clears it; applyVolume uses it to start the stream
     * through syncStream.
     */
    private var pendingPlay: Boolean = false
    private var paused: Boolean = false
    /**
     * This id is passed to SoundPool.play; it is public and starts at -1.
     */
    var soundId: Int = -1

    private val soundPool: SoundPool
        get() = this.pool.soundPool

    init {
        Platform.threadController().post { registerListener(this@PooledSound) }
    }

    private fun registerListener(sound: PooledSound) = this.pool.manager.onChange.add(sound.listener)

    override fun createHandle(): PlatformTask {
        Platform.threadController().assertThread()

        return SoundLoadTask(pool, this, path)
    }

    /**
     * Only a successful load leads to playback, and only if a play is still pending when the
     * posted block runs.
     */
    fun onLoadTaskFinished(task: SoundLoadTask) {
        if (!task.isSuccess) return

        Platform.threadController().post {
            if (!isPlayingAllowed() && pendingPlay) playLoaded()
        }
    }

    private fun playLoaded() {
        // Only STREAM_MUSIC follows the manager volume; other stream types use 1. In this method
        // the value is used only for logging.
        val managerVolume = if(pool.streamType == AudioManager.STREAM_MUSIC) this.pool.manager.volume else 1f
        if (getLoop() == -1) Log.info("AndroidSound.mainLoadedStart(), loop, path=${path}, managerVolume=${managerVolume}, streamType=${pool.streamType}, name=${name}")
        syncStream()

        // A stream starts unpaused, so a pause requested earlier is applied again here.
        if (this.paused) {
            if (this.streamId != 0) soundPool.pause(this.streamId)
        }
    }

    override fun setVolumeTask(value: Float) = Platform.threadController().post {
        if (!isPlayingAllowed()) applyVolume()
    }

    private fun applyVolume() {
        Platform.threadController().assertThread()
        if (pendingPlay && isPlayingAllowedFlag()) { syncStream() }

        val managerVolume = if (pool.streamType == AudioManager.STREAM_MUSIC) this.pool.manager.volume else 1f
        // For example, with pan 0, volume 0.8 and manager volume 1, each side gets 0.5 × 0.8 × 2 =
        // 0.8. With pan 1 and volume 0.8, left is 0 and right is min(1, 1.6) = 1.
        val leftVolume = Math.min(1.0f, Math.max(0.0f, ((1f - pan) / 2) * volume * 2 * managerVolume))
        val rightVolume =  Math.min(1.0f, Math.max(0.0f, ((pan + 1) / 2) * volume * 2 * managerVolume))

        if (streamId != 0) soundPool.setVolume(this.streamId, leftVolume, rightVolume)
        updatePauseState()
    }

    private fun syncStream() {
        var managerVolume = if (pool.streamType == AudioManager.STREAM_MUSIC) this.pool.manager.volume else 1f

        // treat a nearly silent manager as muted
        if (managerVolume < 0.02) managerVolume = 0f
        // For example, volume 0.5 with manager volume 0.01 becomes 0.5 × 0 = 0, so the stream is
        // stopped.
        val finalVolume = volume * managerVolume
        val wantPlaying: Boolean = finalVolume > 0

        // An existing stream counts as playing only while isPlayingAllowedFlag() is true; if that
        // already matches wantPlaying, nothing changes.
        val playing =  streamId != 0 && isPlayingAllowedFlag()
        if (playing == wantPlaying) return

        if (!wantPlaying) {
            this.soundPool.stop(this.streamId)
            this.streamId = 0
            return
        }

        // Unlike applyVolume, the zero floor is applied before multiplying by 2 and the manager
        // volume, and the 1.0 cap after.
        val leftVolume =  Math.min(1.0f, Math.max(0.0f, (1 - pan) / 2 * volume) * 2 * managerVolume)
        val rightVolume = Math.min(1.0f, Math.max(0.0f, (pan + 1) / 2 * volume) * 2 * managerVolume)

        this.streamId = this.soundPool.play(this.soundId, leftVolume, rightVolume, getPriority(), getLoop(), this.rate)
    }

    private fun applyPaused(value: Boolean) {
        if (this.paused == value) return
        // The flag is stored even without a stream, so playLoaded can apply the pause later.
        this.paused = value

        if (value) {
            if (this.streamId == 0) return
            this.soundPool.pause(this.streamId)
        }
        else {
            if (this.streamId == 0) return
            this.soundPool.resume(this.streamId)
        }
    }

    override fun setPausedTask(value: Boolean) = Platform.threadController().post {
        if (isPlayingAllowed()) return@post
        if (paused == value) return@post
        applyPaused(value)
        updatePauseState()
    }

    override fun setRateTask(value: Float) = Platform.threadController().post {
        if (!isPlayingAllowed()) {
            applyVolume()
            if (streamId != 0) soundPool.setRate(streamId, value)
        }
    }

    override fun play2() {
        // The pool handle is released first; the listener removal and the stream stop run later on
        // the platform thread.
        if (isHandleCreated()) pool.releaseSound(this)
        Platform.threadController().post {
            pool.manager.onChange.remove(listener)
            if (streamId != 0) {
                soundPool.stop(streamId)
                streamId = 0
            }
        }
    }

    override fun resumePending() = Platform.threadController().post { tryStart(this@PooledSound) }

    override fun stopPendingTask() = Platform.threadController().post { stopPending(this@PooledSound) }

    private fun updatePauseState() {
        if (pool.isSuspended()) return
        // A paused sound at volume 0 does not count as wanting a pause, so its stream is resumed.
        val wantsPause = paused && volume > 0
        if (streamId == 0) return
        if (wantsPause)
            this.soundPool.pause(this.streamId)
        else
            this.soundPool.resume(this.streamId)
    }

    /**
     * There are three early returns: when isPlayingAllowed() is true, when the flag is set and a
     * stream exists, and when the flag is set and a play is already pending.
     */
    private fun tryStart(pooledSound: PooledSound) {
        if (pooledSound.isPlayingAllowed()) return
        if (pooledSound.isPlayingAllowedFlag() && pooledSound.streamId != 0) return
        if (pooledSound.isPlayingAllowedFlag() && pooledSound.pendingPlay) return

        pooledSound.pendingPlay = true
        // An unfinished task is started only if it is not already running; a failed load leaves
        // pendingPlay set and plays nothing.
        if (!task().isFinished) {
            if (!task().isRunning) task().start()
            return
        }
        if (!pooledSound.task().isSuccess) return
        pooledSound.playLoaded()
    }

    private fun stopPending(pooledSound: PooledSound) {
        if (pooledSound.isPlayingAllowed()) return
        if (!pooledSound.pendingPlay) return
        pooledSound.pendingPlay = false

        // Clearing pendingPlay alone would leave a started stream running, so any live stream is
        // stopped and streamId reset to 0.
        if (pooledSound.streamId != 0) {
            pooledSound.soundPool.stop(pooledSound.streamId)
            pooledSound.streamId = 0
        }
    }
}
