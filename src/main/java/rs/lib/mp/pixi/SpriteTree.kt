package rs.lib.mp.pixi

/**
 * A loaded sprite tree: its texture and display-object tree.
 */
typealias SpriteTree = TextureBinding
