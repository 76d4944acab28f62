package gradient

/**
 * One stop of a sky gradient: a colour with its alpha at a level from 0 (top) to 255 (horizon).
 */
class SkyColorStop(val color: Int, val level: Float, val alpha: Float)
