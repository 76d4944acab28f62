package rs.lib.mp.pixi

/**
 * Loads a sprite tree (.png and .bin) from disk, under another name.
 */
typealias SpriteTreeFileLoadTask = SpriteTreeDiskLoadTask
