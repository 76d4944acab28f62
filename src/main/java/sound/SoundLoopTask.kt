package sound

import app.tasks.Sound
import app.tasks.SoundManager
import rs.lib.mp.file.LocalFile
import rs.lib.mp.task.Task3

/**
 * Loads sounds of a pack in [dir] made by [pool], set to repeat without end.
 */
open class SoundLoopTask(val pool: SoundManager, val dir: LocalFile, private val sounds: Array<Sound>) : Task3() {
    fun getSounds(): Array<Sound> = sounds

    override fun doInit() {
        sounds.forEach {
            it.setLoop(-1)
            add(it.task())
        }
    }
}
