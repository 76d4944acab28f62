package armature

import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.TextureBinding

/**
 * Builds the library symbols of a landscape by name from the sprite tree that holds their art.
 */
class ArmatureFactory {
    private lateinit var spriteTree: TextureBinding

    fun setSpriteTree(tree: TextureBinding) {
        spriteTree = tree
    }

    fun create(name: String): DisplayObject = spriteTree.getRequired(name)
}
