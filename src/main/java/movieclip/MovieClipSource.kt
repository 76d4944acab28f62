package movieclip

import rs.lib.mp.gl.display.ClipGroup
import rs.lib.mp.pixi.Atlas

/**
 * Builds a fresh set of clips for each actor that [acquire]s it; [useCount] counts the actors
 * that have not released it yet.
 */
class MovieClipSource(private var build: (() -> ClipGroup)?) {
    interface Callback {
        fun onReady(source: MovieClipSource?)
    }

    fun interface Factory {
        fun createSource(role: Int, atlas: Atlas): MovieClipSource
    }

    var useCount = 0
        private set

    fun acquire(): ClipGroup {
        val clips = checkNotNull(build) { "disposed" }()
        useCount++
        return clips
    }

    fun release() {
        useCount--
    }

    fun dispose() {
        build = null
    }
}
