package app.tablet

import app.ui.button.PressButton
import graphics.sprite.TextField
import rs.lib.mp.event.Event
import window.AppWindow

/**
 * The location's name as a button on the hud, shown where the header that names the location is
 * hidden. [onStateChange] tells that the name changed, so the hud lays it out again.
 */
open class CharacterBase(private val window: AppWindow) : PressButton() {
    /** Called when the button is tapped. */
    val onTap = Callbacks()

    /** Called when the shown name changes. */
    val onStateChange = Callbacks()

    private val locationListener: (Event) -> Unit = { showName() }

    init {
        clicked.add { onTap.dispatch() }
    }

    @get:JvmName("nameLabel")
    val label: TextField
        get() = getOrCreateLabel()

    @JvmName("assignMinWidth")
    fun setMinWidth(value: Float) {
        minWidth = value
    }

    /** Places the name at [value], the top of the row it shares. */
    fun setAnchorY(value: Float) {
        y = value
    }

    /** Measures the label again after its font changed. */
    fun relayoutText() {
        relayout()
    }

    public override fun update() {
        super.update()
    }

    private fun showName() {
        val location = window.sceneModel.location
        setText(location.resolveCityInfo()?.name ?: "?")
        invalidate()
        onStateChange.dispatch()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        window.sceneModel.location.onChange.add(locationListener)
        showName()
    }

    override fun doStageRemoved() {
        window.sceneModel.location.onChange.remove(locationListener)
        super.doStageRemoved()
    }

    /** Listeners called without a value. */
    class Callbacks {
        private val listeners = ArrayList<() -> Unit>()

        fun subscribe(listener: () -> Unit) {
            listeners.add(listener)
        }

        fun addListener(listener: () -> Unit) {
            listeners.add(listener)
        }

        fun has(listener: () -> Unit): Boolean = listener in listeners

        fun remove(listener: () -> Unit) {
            listeners.remove(listener)
        }

        fun dispatch() {
            for (listener in listeners.toList()) listener()
        }
    }

    /** Lets the user tap the name: on TV while the location is still to be chosen. */
    fun activate() {
        isEnabled = true
    }

    fun deactivate() {
        isEnabled = false
    }
}
