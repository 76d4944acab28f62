package audio

import app.tasks.Sound
import app.tasks.SoundManager

/**
 * Gives the sounds of a sound manager by their asset paths, set to repeat until stopped, as the
 * volume slider's preview plays while it is held.
 */
class SoundSources {
    fun load(manager: SoundManager, path: String): Sound = manager.requireSound(path).also { it.setLoop(-1) }

    companion object {
        val instance = SoundSources()
    }
}
