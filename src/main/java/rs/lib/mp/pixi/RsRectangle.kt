package rs.lib.mp.pixi

/**
 * The rectangle type under its other name.
 */
typealias RsRectangle = Rect2
