/*
 * Abstract task that owns one TextureBinding; spriteTree, textureBinding and textureAtlas all
 * return that same binding, and disposing the task disposes and clears it.
 */
package rs.lib.mp.pixi

import rs.lib.mp.task.Task3

abstract class RenderableTexture(protected var renderer: MpPixiRenderer) : Task3() {
    var binding: TextureBinding? = null
    var isReady = false

    val spriteTree: TextureBinding?
        get() = binding

    val textureBinding: TextureBinding?
        get() = binding

    fun requireBinding(): TextureBinding {
        return checkNotNull(binding)
    }

    override fun doDispose() {
        binding?.dispose()
        binding = null
        super.doDispose()
    }

    val textureAtlas: TextureBinding?
        get() = binding
}
