package app.house

import landscape.LandscapePart

/**
 * Every house owns one room factory, created together with the house.
 */
abstract class HouseBase(path: String, loadPriority: Float) : LandscapePart(path, loadPriority) {
    private val factory = RoomFactory(this)

    val self: HouseBase
        get() = this

    fun getFactory(): RoomFactory {
        return factory
    }
}
