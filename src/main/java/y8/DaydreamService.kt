/*
 * Ties a DaydreamWindow to the dream's lifecycle: the window is built on its own frame layout and
 * starts loading when the dream attaches, starts and resumes while dreaming, pauses and stops when
 * dreaming ends, and is disposed on detach.
 */
package y8

import android.service.dreams.DreamService
import android.widget.FrameLayout

/**
 * The screen saver: the home's landscape and weather, full screen ([DaydreamWindow]).
 */
class DaydreamService : DreamService() {
    var daydreamWindow: DaydreamWindow? = null
        private set

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Not interactive, so any touch wakes and ends the dream.
        isInteractive = false
        isFullscreen = true
        val view = FrameLayout(this)
        setContentView(view)
        val win = DaydreamWindow(this, view)
        daydreamWindow = win
        win.initialize()
        checkNotNull(win.loadTask).start()
    }

    override fun onDreamingStarted() {
        super.onDreamingStarted()
        daydreamWindow?.startApp()
        daydreamWindow?.resumeApp()
    }

    override fun onDreamingStopped() {
        daydreamWindow?.pauseApp()
        daydreamWindow?.stopApp()
        super.onDreamingStopped()
    }

    override fun onDetachedFromWindow() {
        daydreamWindow?.dispose()
        daydreamWindow = null
        super.onDetachedFromWindow()
    }
}
