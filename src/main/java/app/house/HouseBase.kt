package app.house

import landscape3.LandscapePart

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

    /**
     * Rooms, windows and doors are made when the part is initialised, in this order.
     */
    override fun onInit() {
        onPrepare()
        buildContent()
        setupDoors()
    }

    protected open fun onPrepare() {
    }

    protected open fun buildContent() {
    }

    protected open fun setupDoors() {
    }
}
