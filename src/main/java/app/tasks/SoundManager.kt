package app.tasks

import core.Platform
import rs.lib.mp.event.MotionSignal
import rs.lib.mp.thread.ThreadController

/**
 * Makes and keeps the sounds of one player, one per path. A manager made for another one shares
 * its [manager]'s volume and change signal; [onChange] tells of a volume change.
 */
abstract class SoundManager {
    val manager: SoundManager

    private val ownOnChange = MotionSignal<Any?>()

    val onChange: MotionSignal<Any?> get() = manager.ownOnChange

    private var currentVolume = 1f

    val volume: Float get() = manager.currentVolume

    val threadController: ThreadController = Platform.threadController()

    var isDisposed = false
        private set

    var isEnabled = true

    protected val sounds = HashMap<String, Sound>()

    /**
     * Folder of the assets that sound paths without a scheme are read from.
     */
    val assetsPath: String

    constructor(assetsPath: String) {
        manager = this
        this.assetsPath = assetsPath
    }

    constructor(manager: SoundManager) {
        this.manager = manager
        assetsPath = manager.assetsPath
    }

    protected abstract fun createSound(path: String): Sound

    /**
     * The sound of [path]; one disposed with the landscape that played it is made anew.
     */
    fun getSound(path: String): Sound {
        val sound = sounds[path]
        if (sound != null && !sound.isPlayingAllowed()) return sound
        return createSound(path).also { sounds[path] = it }
    }

    fun requireSound(path: String): Sound = getSound(path)

    fun setVolume(value: Float) {
        val root = manager
        if (root.currentVolume == value) return
        root.currentVolume = value
        root.onChange.dispatch(null)
    }

    abstract fun setPaused(isPaused: Boolean)

    /**
     * Stops every sound made here.
     */
    fun stop() {
        sounds.values.forEach { it.stop() }
    }

    abstract fun play(path: String, volume: Float, pan: Float, priority: Int)

    open fun dispose() {
        isDisposed = true
    }
}
