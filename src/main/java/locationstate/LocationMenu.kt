package locationstate

/**
 * Which items of the location screen's menu are shown.
 */
class LocationMenu(val renameVisible: Boolean = false, val homeVisible: Boolean = false)
