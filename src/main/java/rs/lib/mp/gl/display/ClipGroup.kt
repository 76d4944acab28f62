package rs.lib.mp.gl.display

import rs.lib.mp.pixi.SubTextureAnimation

/**
 * The clips of one actor, built together from one atlas.
 */
class ClipGroup(val clips: Array<SubTextureAnimation>) {
    operator fun get(index: Int): SubTextureAnimation = clips[index]
}
