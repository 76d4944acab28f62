package street

/**
 * A cell of the grid, by [column] and [row], that a street scene's gates are laid out in.
 */
class GateSlot(val column: Int, val row: Int)
