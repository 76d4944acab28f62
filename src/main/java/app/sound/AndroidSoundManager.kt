package app.sound

import android.content.Context
import android.media.AudioManager
import rs.lib.mp.pixi.Stage

/**
 * Stage that also keeps the system AudioManager for the given context.
 */
class AndroidSoundManager(context: Context, assetsPath: String) : Stage(assetsPath) {
    val audioManager: AudioManager

    init {
        audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    }
}
