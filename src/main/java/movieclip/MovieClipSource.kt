package movieclip

import rs.lib.mp.gl.display.ClipGroup
import rs.lib.mp.pixi.Atlas

/**
 * Builds a fresh set of clips for each actor that [acquire]s it.
 */
class MovieClipSource(private var build: (() -> ClipGroup)?) {
    interface Callback {
        fun onReady(source: MovieClipSource?)
    }

    fun interface Factory {
        fun createSource(role: Int, atlas: Atlas): MovieClipSource
    }

    fun acquire(): ClipGroup = checkNotNull(build) { "disposed" }()

    fun release() {
    }

    fun dispose() {
        build = null
    }
}
