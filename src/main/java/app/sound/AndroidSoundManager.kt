/*
 * Forwards sound creation, playback and pausing to a SoundPoolManager built around this manager.
 * On dispose it releases that pool before the base clean-up.
 */
package app.sound

import android.content.Context
import android.media.AudioManager
import app.tasks.Sound
import app.tasks.SoundManager

/**
 * SoundManager that also keeps the system AudioManager for the given context.
 */
class AndroidSoundManager(context: Context, assetsPath: String) : SoundManager(assetsPath) {
    val audioManager: AudioManager

    /**
     * The pool takes this manager and subscribes to its onChange once the native pool has been
     * built on the main thread.
     */
    internal val pool = SoundPoolManager(this)

    init {
        audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    }

    override fun createSound(path: String): Sound = pool.getSound(path)

    override fun setPaused(isPaused: Boolean) = pool.setPaused(isPaused)

    override fun play(path: String, volume: Float, pan: Float, priority: Int) = pool.play(path, volume, pan, priority)

    override fun dispose() {
        // The pool is disposed first, then the base class.
        pool.dispose()
        super.dispose()
    }
}
