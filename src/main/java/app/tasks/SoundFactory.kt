package app.tasks

import app.sound.SoundPoolManager

/**
 * Makes the platform's sound managers.
 */
object SoundFactory {
    /**
     * A manager with its own sounds that follows [manager]'s volume.
     */
    fun create(manager: SoundManager): SoundManager = SoundPoolManager(manager)

    /**
     * The sound of [path] in [manager].
     */
    fun create(manager: SoundManager, path: String): Sound = manager.getSound(path)
}
