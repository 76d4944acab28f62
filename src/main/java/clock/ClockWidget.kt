package clock

import landscape3.LandscapePart
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.Stage
import landscapecontext.FrameDelta

class ClockWidget(path: String, zIndex: Float) : LandscapePart(path) {
    /**
     * Set in onAttachDob. The other overrides throw if they run before that.
     */
    private lateinit var clock: ClockController

    init {
        setPseudoZ(zIndex)
    }

    private fun updateClock() {
        clock.refresh()
        updateColors()
    }

    private fun updateColors() {
        val hasLight = context.light.isOn()

        // transformBuffer and worldBuffer are two separate buffers, so both transforms stay valid
        // together.
        var transform = Stage.Companion.getCurrentStage().transformBuffer
        context.computeColorTransform(transform, pseudoZ)

        var lightTransform = Stage.Companion.getCurrentStage().worldBuffer
        context.computeColorTransform(lightTransform, pseudoZ, "light")

        val face = container.getChildByName("face")
        val hourHandle = container.getChildByName("hour_handle")
        val minuteHandle = container.getChildByName("minute_handle")
        // Only the face takes the light transform. The hands always use the plain one.
        face.setColorTransform(if(hasLight) lightTransform else transform)
        hourHandle.setColorTransform(transform)
        minuteHandle.setColorTransform(transform)
    }

    override fun onDetach() {
        clock.dispose()
    }

    override fun onUpdate(delta: FrameDelta) {
        // A time change refreshes both the hands and the colors. A change in light alone only
        // recolors.
        if(delta.all || delta.timeChange != null) {
            updateClock()
        } else if(delta.light) {
            updateColors()
        }
    }

    override fun onVisibilityChanged(visible: Boolean) {
        clock.setActive(visible)
    }

    override fun onAttachDob() {
        // Keeps any existing hit rect. Otherwise the bounding box gives taps an area.
        if (container.getHitRect() == null) {
            container.setHitRect(DisplayUtil.getBoundingBox(container))
        }
        clock = ClockController(landscape, container)
        clock.setActive(isPlaying)
        updateClock()
    }

}
