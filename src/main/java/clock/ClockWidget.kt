/*
 * A landscape part that hosts a ClockController on its display container and keeps the clock's
 * colors and running state in step with the landscape. On attach it ensures a hit rect, creates
 * the controller and activates it according to whether the part is playing. Visibility changes
 * toggle the controller, and detach disposes it. Time changes refresh the hands and colors, while
 * light-only changes recolor the clock.
 */
package clock

import landscape3.LandscapePart
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.Stage
import landscapecontext.FrameDelta

class ClockWidget(path: String, zIndex: Float) : LandscapePart(path) {
    private lateinit var clock: ClockController

    init {
        pseudoZ = zIndex
    }

    private fun updateClock() {
        clock.refresh()
        updateColors()
    }

    private fun updateColors() {
        val hasLight = context.lampSwitch.isOn()

        var transform = Stage.current().getTransformBuffer()
        context.computeColorTransform(transform, pseudoZ)

        var lightTransform = Stage.current().getWorldBuffer()
        context.computeColorTransform(lightTransform, pseudoZ, "light")

        val face = getContainer().getChildByName("face")
        val hourHandle = getContainer().getChildByName("hour_handle")
        val minuteHandle = getContainer().getChildByName("minute_handle")
        // Only the face takes the light transform when the lamp is on; the handles always use the
        // plain transform.
        face.colorTransform = if(hasLight) lightTransform else transform
        hourHandle.colorTransform = transform
        minuteHandle.colorTransform = transform
    }

    override fun onDetach() {
        clock.dispose()
    }

    override fun onUpdate(delta: FrameDelta) {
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
        // An existing hit rect is kept; otherwise the container's bounding box becomes the tap
        // area.
        if (getContainer().hitRect == null) {
            getContainer().hitRect = DisplayUtil.getBoundingBox(getContainer())
        }
        clock = ClockController(landscape, getContainer())
        clock.setActive(isPlaying())
        updateClock()
    }

}
