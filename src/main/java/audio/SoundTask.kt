package audio

import app.tasks.Sound
import landscapecontext.LandscapeContext

/**
 * Sounds of a landscape's sound manager.
 */
object SoundTask {
    /** The sound at [path], set to repeat until stopped; not started. */
    fun loop(context: LandscapeContext, path: String): Sound =
        checkNotNull(context.soundManager).getSound(path).also { it.setLoop(-1) }
}
