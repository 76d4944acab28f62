package sound

import rs.lib.mp.pixi.Stage

/**
 * Sounds of a scene on [stage]: they play while the layer is both active (its scene plays) and
 * enabled (started).
 */
abstract class SoundLayer(val stage: Stage) {
    var isActive = false
        private set

    var isEnabled = false
        private set

    fun setActive(value: Boolean) {
        if (isActive == value) return
        isActive = value
        onActiveChanged(value)
    }

    /**
     * With auto start the layer is enabled at once.
     */
    fun setAutoStart(value: Boolean) {
        if (isEnabled == value) return
        isEnabled = value
        onEnabledChanged(value)
    }

    protected abstract fun onActiveChanged(active: Boolean)

    protected abstract fun onEnabledChanged(enabled: Boolean)

    abstract fun dispose()
}
