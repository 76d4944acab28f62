package app.weather

import landscape.LandscapeWindow
import rs.lib.mp.pixi.DisplayContainer
import yo.app.R

/**
 * A scene played behind the glass of a landscape [window], sized to the glass. It runs while
 * [enabled]: turning it on calls [onActivated], turning it off [onDeactivated].
 */
open class WeatherPanel(private val window: LandscapeWindow) : DisplayContainer() {
    var width = 0f
    var height = 0f

    var isActive = false
        private set

    var enabled = true
        @JvmName("setPanelEnabled")
        set(value) {
            if (field == value) return
            field = value
            isActive = value
            if (value) onActivated() else onDeactivated()
        }

    init {
        isActive = enabled
    }

    fun window(): LandscapeWindow = window

    override var isVisible: Boolean
        get() = super.isVisible
        set(value) {
            if (super.isVisible == value) return
            super.isVisible = value
            onVisibilityChanged(value)
        }

    protected open fun onActivated() {}

    protected open fun onDeactivated() {}

    protected open fun onVisibilityChanged(value: Boolean) {}

    /**
     * Plays the scene's sound for a landscape event; true when the event is used up here.
     */
    open fun playEffectOnEvent(soundEnabled: Boolean): Boolean = false

    companion object {
        /** The view id of a panel's progress spinner. */
        @JvmField
        val spinner = R.id.comment_spinner
    }
}
