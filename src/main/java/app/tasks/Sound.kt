package app.tasks

/**
 * A sound file played through a platform player. The player's load task (its handle) is made on
 * the first need. Volume 0 to 1; pan -1 (left) to 1 (right); loop -1 repeats without end.
 */
abstract class Sound(@JvmField val path: String) {
    var name: String? = null

    /** The landscape's sound context that took it last; only that one disposes it. */
    var owner: Any? = null

    private var currentVolume = 1f
    private var currentPan = 0f
    private var currentRate = 1f
    private var loop = 0
    private var priority = 0
    private var isPlaying = false
    private var isDisposed = false
    private var muted = false
    private var handle: PlatformTask? = null

    /** The volume it plays at: 0 while muted. */
    val volume: Float get() = if (muted) 0f else currentVolume

    val pan: Float get() = currentPan

    val rate: Float get() = currentRate

    protected abstract fun createHandle(): PlatformTask

    protected abstract fun setVolumeTask(value: Float)

    protected abstract fun setPausedTask(value: Boolean)

    protected abstract fun setRateTask(value: Float)

    /**
     * Releases the platform player.
     */
    protected abstract fun play2()

    /**
     * Starts the platform player, loading the sound first when needed.
     */
    protected abstract fun resumePending()

    protected abstract fun stopPendingTask()

    fun task(): PlatformTask {
        return handle ?: createHandle().also { handle = it }
    }

    fun isHandleCreated(): Boolean = handle != null

    /**
     * True once disposed: nothing plays any more.
     */
    fun isPlayingAllowed(): Boolean = isDisposed

    /**
     * True while playing is requested.
     */
    fun isPlayingAllowedFlag(): Boolean = isPlaying

    fun getLoop(): Int = loop

    fun setLoop(value: Int) {
        loop = value
    }

    fun getPriority(): Int = priority

    fun setPriority(value: Int) {
        priority = value
    }

    fun setVolume(value: Float) {
        if (currentVolume == value) return
        currentVolume = value
        if (!muted) setVolumeTask(value)
    }

    /**
     * A muted sound plays on at volume 0; unmuted it returns to its volume.
     */
    fun setMuted(value: Boolean) {
        if (muted == value) return
        muted = value
        setVolumeTask(if (value) 0f else currentVolume)
    }

    fun setPan(value: Float) {
        if (currentPan == value) return
        currentPan = value
        if (!muted) setVolumeTask(currentVolume)
    }

    fun setRate(value: Float) {
        if (currentRate == value) return
        currentRate = value
        setRateTask(value)
    }

    fun setPaused(value: Boolean) {
        setPausedTask(value)
    }

    /** Brings the sound to its state now: a playing one goes on. */
    fun update() {
        if (isPlaying) resumePending()
    }

    fun setPlaying(value: Boolean) {
        if (value) play() else stop()
    }

    fun play() {
        if (isDisposed) return
        // A sound that does not loop starts over when asked again, as the clock's strikes do
        if (isPlaying && loop != -1) stopPendingTask()
        isPlaying = true
        resumePending()
    }

    fun stop() {
        isPlaying = false
        stopPendingTask()
    }

    fun dispose() {
        if (isDisposed) return
        stop()
        isDisposed = true
        play2()
    }

    /**
     * Names the sound after what plays it.
     */
    fun setOwnerName(value: String?) {
        name = value
    }
}
