/*
 * A house with no doors; setupDoors does nothing.
 */
package landscape.wheel

import app.house.HouseBase

class WheelNoDoorsHouse(path: String, doorAnimScale: Float) : HouseBase(path, doorAnimScale) {
    override fun setupDoors() {
    }
}
