package app.tasks

/**
 * A sound streamed by a platform player, following its [manager]'s volume. Volume 0 to 1, pan -1
 * (left) to 1 (right), [position] in seconds.
 */
abstract class AbstractSound(val manager: SoundManager) {
    abstract val position: Float

    abstract val playing: Boolean

    abstract var pan: Float

    abstract var volume: Float

    abstract var enabled: Boolean

    open var looping = false

    abstract fun prepare()

    abstract fun setPlayRequested(value: Boolean)

    abstract fun dispose()
}
