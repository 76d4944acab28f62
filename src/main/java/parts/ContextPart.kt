package parts

import landscape3.LandscapePart
import landscapecontext.LandscapeContext

/**
 * The part of a landscape's tree that stands for its context: it plays while the context plays.
 */
class ContextPart(private val landscapeContext: LandscapeContext) : LandscapePart("context") {
    override fun isPlaying(): Boolean = landscapeContext.isPlay

    fun dispose() {
        if (disposed) return
        requireParent2().removeChild2(this)
        dispose4()
    }
}
