package landscape

import app.weather.WeatherPanel
import landscape3.Landscape
import rs.lib.mp.pixi.DisplayObject

/**
 * The window [name] of a [room]: its glass shows the room's light at night, and [scene] plays
 * behind it.
 */
class RoomWindow(room: RoomPart, val name: String) : RoomObject(room), LandscapeWindow {
    var scene: WeatherPanel? = null

    private val panels = ArrayList<WeatherPanel>()
    private var dob: DisplayObject? = null

    override fun addPanel(panel: WeatherPanel) {
        panels.add(panel)
    }

    override fun getLandscape(): Landscape = room.landscape

    override fun onAttach() {
        dob = room.getHost().getContainer().getChildByNameOrNull(name)
    }

    override fun onDetach() {
        dob = null
    }

    override fun onDispose() {
        panels.clear()
        scene = null
    }

    override fun updateColors() {
        dob?.colorTransform = colorTransform
    }
}
