package audio

import app.tasks.Sound
import app.tasks.SoundManager

/**
 * Gives the sounds of a sound manager by their asset paths.
 */
class SoundSources {
    fun load(manager: SoundManager, path: String): Sound = manager.requireSound(path)

    companion object {
        val instance = SoundSources()
    }
}
