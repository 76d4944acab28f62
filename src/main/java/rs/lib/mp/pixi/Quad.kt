package rs.lib.mp.pixi

/**
 * A coloured rectangle under its other name.
 */
typealias Quad = Rectangle
