/*
 * Base for edit pages drawn on the landscape GL screen. Starting and finishing the page post work
 * to the GL thread, where isGlRunning is flipped before the subclass hooks doGlStart and
 * doGlFinish run. layout and onAfterScreenLayout must be called on the GL thread and forward to
 * doLayout. The property getters reach the screen through host.win.glView.
 */
package yo.lib.mp.window.edit

import app.tablet.LandscapeHud
import landscape3.Landscape
import landscape3.LandscapeNest
import rs.lib.mp.pixi.Rectangle

abstract class GlPage(val title: String) : Page() {
    var isGlRunning = false

    val screen: LandscapeHud get() = host.win.glView.screen

    protected val landscape: Landscape get() = screen.landscape

    val glass: Rectangle get() = screen.background

    protected val landscapeNest: LandscapeNest get() = screen.landscapeNest

    override fun doStart() {
        glThreadController.post { glStart() }
    }

    private fun glStart() {
        isGlRunning = true
        doGlStart()
    }

    protected open fun doGlStart() {
    }

    override fun doFinish() {
        glThreadController.post { glFinish() }
    }

    private fun glFinish() {
        isGlRunning = false
        doGlFinish()
    }

    protected open fun doGlFinish() {
    }

    fun layout() {
        glThreadController.checkThread()
        doLayout()
    }

    fun onAfterScreenLayout() {
        glThreadController.checkThread()
        layout()
    }

    /**
     * Override to do gl thread layout.
     */
    protected open fun doLayout() {
    }
}
