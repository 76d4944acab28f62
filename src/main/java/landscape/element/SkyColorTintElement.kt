/*
 * Keeps a rectangle filled with the current sky color, and listens to the landscape context's
 * change events while it is on stage.
 */
package landscape.element

import landscape3.LandscapeView

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.Rectangle

class SkyColorTintElement(private val landscapeView: LandscapeView) : Rectangle() {

    private fun updateColor() {
        val landscape = this.landscapeView.context
        // When overcast, the sky context color is used as is; otherwise the renderer color gets
        // its top 8 bits set to 255.
        val color =
            if (landscape.weather.sky.isOvercast()) landscape.getSkyContext().getColor() else this.landscapeView.skyRenderer.getColor(255)
                .or(255 shl 24)

        setColor(color)
    }

    private val stageListener = object : EventListener<Event> {
        override fun onEvent(value: Event) {
            updateColor()
        }
    }

    override fun doStageAdded() {
        landscapeView.context.onChange.add(stageListener)
        updateColor()
    }

    override fun doStageRemoved() {
        landscapeView.context.onChange.remove(stageListener)
    }
}
