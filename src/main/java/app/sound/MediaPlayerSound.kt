/*
 * Plays one audio path through an Android MediaPlayer, with preparation run as a PlayerPreparer
 * task. Until that task finishes successfully, play requests and volume changes only update
 * fields, and nothing is sent to the player. updatePlayback recomputes whether the player should
 * run from the play request, the enabled flag, the preparation state and the manager volume.
 * applyPlaying then starts or pauses the player. A listener on the manager's onChange event
 * recomputes both playback and volume; it is added and removed through posts to the platform
 * thread.
 */
package app.sound

import android.content.res.AssetFileDescriptor
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import i18n.Localizer
import core.AppHolder
import core.Log
import core.Platform
import app.services.CrashlyticsFacade
import app.tasks.AbstractSound
import app.tasks.SoundManager
import java.io.IOException
import kotlin.math.max
import rs.lib.mp.RsError
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.task.Task2

class MediaPlayerSound(manager: SoundManager, private val path: String): AbstractSound(manager) {
    /**
     * This is the caller's wish to play, set through setPlayRequested; it is only one of the four
     * conditions updatePlayback combines.
     */
    private var playRequested = false
    /**
     * Runs on every manager onChange event, because manager.volume feeds both the playback
     * decision and the channel volumes.
     */
    private val completionListener: ObjectEventListener<Any?> = object : ObjectEventListener<Any?> {
        override fun onEvent(e: Any?) {
            updatePlayback()
            updateVolume()
        }
    }

    private val errorListener: MediaPlayer.OnErrorListener = MediaPlayer.OnErrorListener { mediaPlayer, what, extra ->
        onPlayerError(mediaPlayer, what, extra)
    }
    private var player: MediaPlayer = MediaPlayer()
    private val preparer: PlayerPreparer

    /**
     * Audio attributes and the error listener are set on the new player before PlayerPreparer can
     * call setDataSource or prepareAsync. Android requires audio attributes before preparation.
     */
    init {
        val attr: AudioAttributes.Builder = AudioAttributes.Builder()
        attr.setLegacyStreamType(AudioManager.STREAM_MUSIC)
        this.player.setAudioAttributes(attr.build())
        this.player.setOnErrorListener(this.errorListener)
        this.preparer = PlayerPreparer(path, this.player)
        // The player is not prepared yet, so this call only computes leftVolume and rightVolume.
        updateVolume()
        Platform.threadController().post { ->
            manager.onChange.add(this@MediaPlayerSound.completionListener)
        }
    }

    /**
     * For example, with a play request, enabled true and a prepared player but manager volume 0,
     * the result is false and the player is paused.
     */
    private fun updatePlayback() {
        applyPlaying(this.playRequested && this.enabled && isPrepared() && manager.volume > 0)
    }

    class PlayerPreparer(private val path: String, private val native: MediaPlayer): Task2() {
        private val preparedListener: MediaPlayer.OnPreparedListener = MediaPlayer.OnPreparedListener { onPrepared(it) }

        /**
         * Clearing the listener first means done() runs once for this preparation.
         */
        private fun onPrepared(mediaPlayer: MediaPlayer) {
            native.setOnPreparedListener(null)
            done()
        }

        override fun doStart() {
            var path = path
            var isAsset: Boolean = !path.contains("://") && !path.startsWith("/")
            if (!isAsset && path.startsWith("assets://")) {
                path = path.substring(9)
                isAsset = true
            }

            try {
                if (isAsset) {
                    val fd: AssetFileDescriptor = AppHolder.getContext().assets.openFd(path)
                    // Closing the asset descriptor after setDataSource returns is allowed by the
                    // MediaPlayer API, which leaves closing the descriptor to the caller.
                    fd.use { this.native.setDataSource(fd.fileDescriptor, fd.startOffset, fd.length) }
                } else {
                    native.setDataSource(path)
                }
            } catch (e: IllegalArgumentException) {
                // Each data-source failure ends the task through errorFinish and skips
                // prepareAsync, so isPrepared stays false.
                this.errorFinish(RsError("error", Localizer.translate("Error")))
                return
            } catch (e: IllegalStateException) {
                this.errorFinish(RsError("error", Localizer.translate("Error")))
                return
            } catch (e: IOException) {
                this.errorFinish(RsError("error", Localizer.translate("Error")))
                return
            }
            // The prepared listener is attached before prepareAsync, so a quick callback cannot be
            // missed.
            this.native.setOnPreparedListener(preparedListener)
            try {
                this.native.prepareAsync()
            } catch (e: Exception) {
                CrashlyticsFacade.recordException(e)
                // When prepareAsync throws, only the exception is recorded and the listener is
                // removed; this branch calls neither done() nor errorFinish().
                this.native.setOnPreparedListener(null)
            }
        }
    }

    /**
     * Both checks are needed because a failed preparation is also finished.
     */
    private fun isPrepared(): Boolean {
        return preparer.isFinished && preparer.isSuccess
    }

    /**
     * Returning false reports the error as unhandled to MediaPlayer.
     */
    private fun onPlayerError(player: MediaPlayer, what: Int, extra: Int): Boolean {
        Log.error("MediaPlayer error, what=$what, extra=$extra")
        return false
    }

    /**
     * The playing field changes before any call on the player. IllegalStateException from pause or
     * start is recorded rather than thrown.
     */
    private fun applyPlaying(value: Boolean) {
        if (value == playing) return
        playing = value
        if (!value) {
            if (isPrepared()) {
                try {
                    player.pause()
                } catch (e: IllegalStateException) {
                    CrashlyticsFacade.recordException(e)
                }
            }
            return
        }
        if (!(isPrepared())) {
            return
        }

        try {
            player.start()
        } catch (e: IllegalStateException) {
            CrashlyticsFacade.recordException(e)
        }
    }

    private var leftVolume: Float = 0.5f
    private var rightVolume: Float = 0.5f

    private fun updateVolume() {
        // With pan 0, volume 1 and manager volume 1: left = 1 / 2 * 1 * 2 * 1 = 1, right = 1.
        leftVolume = max(0.0f, (1 - pan) / 2 * volume) * 2 * manager.volume
        // For example, with pan 0.5, volume 1 and manager volume 1, left = 0.25 × 2 = 0.5 and
        // right = 0.75 × 2 = 1.5.
        rightVolume = max(0.0f, (pan + 1) / 2 * volume) * 2 * manager.volume
        // The computed values stay stored while unprepared; the finish handler added in prepare
        // calls this again once preparation succeeds.
        if (!(isPrepared())) return

        try {
            this.player.setVolume(leftVolume, rightVolume)
        } catch (e: IllegalStateException) {
            Log.reportException(e)
        }
    }

    override val position: Float
        get() {
            if (!(isPrepared())) return 0.0f
            // Converts milliseconds to seconds, so 2500 ms becomes 2.5.
            return player.getCurrentPosition() * 0.001f
        }

    override var playing: Boolean = false
        private set

    override var pan: Float = 0.0f
        set(value) {
            if (field == value) return
            // Clamped to -1..1; the equality check compares the unclamped value.
            field = Math.min(1.0f, Math.max(-1.0f, value))
            updateVolume()
        }

    override var looping: Boolean = false
        get() = field
        set(value) {
            field = value
            // Looping is passed to the player straight away, whatever the preparation state.
            player.setLooping(value)
        }

    override fun dispose() {
        // The error listener is removed before release, and the manager listener is removed
        // through a post to the platform thread.
        player.setOnErrorListener(null)
        player.release()
        Platform.threadController().post { ->
            manager.onChange.remove(this@MediaPlayerSound.completionListener)
        }
        if (preparer.isRunning) preparer.cancel()
    }

    override fun prepare() {
        // Preparation runs once. A finished task, whether it succeeded or failed, is never
        // restarted here.
        if (preparer.isRunning || preparer.isFinished) {
            return
        }
        // On success, the stored volume and the current play request are applied to the
        // now-prepared player.
        preparer.onFinishSignal.add {
            if (preparer.isSuccess) {
                updateVolume()
                updatePlayback()
            }
        }
        preparer.start()
    }

    override var volume: Float = 1.0f
        set(value) {
            if (field == value) return
            field = value
            // The value is clamped to 0..1, so 1.5 is stored as 1.0; the equality check above
            // compares the unclamped value.
            field = Math.min(1.0f, Math.max(0.0f, value))
            updateVolume()
        }

    override var enabled: Boolean = true
        set(value) {
            if (field == value) return
            field = value
            updatePlayback()
        }

    override fun setPlayRequested(value: Boolean) {
        if (this.playRequested == value) return
        if (!value) {
            this.playRequested = false
            updatePlayback()
            return
        }
        // prepare runs before the flag is set; the updatePlayback call below then decides whether
        // to start.
        prepare()
        this.playRequested = true
        updatePlayback()
    }
}
