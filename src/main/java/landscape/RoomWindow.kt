package landscape

import app.weather.WeatherPanel
import landscape3.Landscape
import geom.Vector2
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil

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

    /**
     * The scene is laid over the glass, sized to it, and plays while the room's light is on.
     */
    override fun onAttach() {
        val glass = room.getHost().getContainer().getChildByNameOrNull(name)
        dob = glass
        val scene = scene ?: return
        val parent = glass?.parent ?: return
        val extent = Vector2()
        DisplayUtil.measureExtent(glass, extent)
        scene.x = glass.x
        scene.y = glass.y
        scene.width = extent[0]
        scene.height = extent[1]
        parent.addChildAt(scene, parent.children.indexOf(glass) + 1)
        update()
    }

    override fun onDetach() {
        scene?.let {
            it.enabled = false
            it.parent?.removeChild(it)
        }
        dob = null
    }

    override fun update() {
        scene?.enabled = room.isLightOn
    }

    override fun onDispose() {
        panels.clear()
        scene = null
    }

    override fun updateColors() {
        dob?.colorTransform = colorTransform
    }
}
