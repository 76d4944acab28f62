/*
 * Builds a house from four factory rooms and three room parts. The first part holds objects w5 and
 * w6, the second holds window w7 and the entrance door, and the last holds windows w8 to w10. The
 * last two parts get random anchors on each build, so their placement varies slightly between
 * instances.
 */
package app.elmelor

import app.house.Door
import app.house.HouseBase
import core.FloatRange
import geom.Vector2
import landscape.RoomPart
import landscape.RoomWindow
import util.RandomUtils

class ShopRoomC(homePath: String, pseudoZ: Float) : HouseBase(homePath, pseudoZ) {

    lateinit var door: Door

    fun getGate(): Door = door

    override fun buildContent() {
        val f = self.getFactory()
        f.createRoom("w1")
        f.createRoom("w2")
        f.createRoom("w3")
        f.createRoom("w4")
        // part is reused for three different room parts; the door is attached to the second one.
        var part = f.createRoomPart()
        f.createObject(part, "w5")
        f.createObject(part, "w6")
        part = RoomPart(this, 2)
        // Anchor x is drawn from 8.5 to 9.1 and y from 19 to 19.5, for example 8.8 and 19.2.
        part.anchorX = RandomUtils.randomInRange(sizeSmall)
        part.anchorY = RandomUtils.randomInRange(sizeLarge)
        part.addObject(RoomWindow(part, "w7"))
        val door = Door(part)
        door.onSoundName = "door_open-02"
        door.offSoundName = "door_close-02"
        door.enterScreenPoint = Vector2(180 * stageScale, 1157 * stageScale)
        door.getDoorAnim().setSpeed(120f)
        door.getDoorAnim().setState(2)
        part.addObject(door)
        this.door = door
        part = RoomPart(this, 2)
        part.anchorX = RandomUtils.randomInRange(sizeSmall)
        part.anchorY = RandomUtils.randomInRange(sizeLarge)
        part.addObject(RoomWindow(part, "w8"))
        part.addObject(RoomWindow(part, "w9"))
        part.addObject(RoomWindow(part, "w10"))
    }

    companion object {
        private val sizeSmall = FloatRange(8.5f, 9.1f)
        private val sizeLarge = FloatRange(19f, 19.5f)
    }
}
