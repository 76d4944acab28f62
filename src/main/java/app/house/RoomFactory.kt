package app.house

import landscape3.LandscapeFactory
import landscape3.LandscapePart
import landscape.RoomPart
import landscape.RoomWindow
import app.scene.decor.DecorationScene

class RoomFactory(house: LandscapePart) : LandscapeFactory(house) {
    /**
     * A room given a name also receives a window of the same name with a decoration scene; an
     * unnamed room has no window.
     */
    fun createRoom(name: String? = null): RoomPart {
        val result = createRoomPart()
        result.name = name
        if (name != null) {
            createWindow(result, name)
        }
        return result
    }


    fun createWindow(room: RoomPart, windowName: String): RoomWindow {
        val result = RoomWindow(room, windowName)
        room.addObject(result)
        result.scene = DecorationScene(result)
        return result
    }

    /**
     * Unlike createWindow, this adds a bare RoomWindow under the given name and attaches no scene.
     */
    fun createObject(room: RoomPart, name: String): RoomWindow {
        var result = RoomWindow(room, name)
        room.addObject(result)
        return result
    }

    /**
     * A room with the bare window [name], which stays dark.
     */
    fun addWindow(name: String): RoomWindow {
        return createObject(createRoom(), name)
    }

    /**
     * A room with the window [name] and its decoration scene, lit at night.
     */
    fun addLitWindow(name: String): RoomPart {
        return createRoom(name)
    }
}
