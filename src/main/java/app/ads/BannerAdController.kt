/*
 * Keeps a window's banner ad controller in step with that window's lifecycle. start() copies the
 * window's current flags into the banner, subscribes stored listener lambdas to banner and window
 * events, starts the banner and then sets its paused flag. Each handler rewrites one banner flag
 * from the window. release() removes those same listeners and disposes the banner, but only if
 * start() has run.
 */
package app.ads

import window.AppWindow
import yo.lib.mp.model.ad.BannerController

class BannerAdController (private val window: AppWindow) {
    private val banner: BannerController
    /**
     * Set by start() and cleared by release(). While it is false, release() only records disposal
     * and touches neither the banner nor the window.
     */
    private var active = false
    private var disposed = false
    /**
     * Read only inside start(), so a later setExtraHidden call does not reach a banner that is
     * already running.
     */
    private var extraHidden = false

    private fun handleAdClick() {
        window.adClickHandler.onAdClicked()
    }

    init {
        this.banner = window.getBannerController()
    }

    fun release() {
        disposed = true
        if (!active) return
        active = false
        // Removal passes the same lambda fields that start() added, so each listener is matched by
        // reference.
        banner.onAdClicked.remove(adClickAction)
        banner.dispose()
        window.startEvent.remove(resumeAction)
        window.stopEvent.remove(stopAction)
        window.nativeWindowOpenEvent.remove(pauseAction)
        window.nativeWindowClosedEvent.remove(resumeAction2)
        window.disposeEvent.remove(orientationAction)
        disposed = true
    }

    fun setExtraHidden(extraHidden: Boolean) {
        this.extraHidden = extraHidden
    }
    fun start() {
        active = true
        val banner: BannerController = banner
        banner.isPortraitOrientation = window.isGameRunning()
        banner.onAdClicked.add(adClickAction)
        banner.isWindowStopped = window.isStopped
        // The banner may open a window in any window state other than 2.
        banner.canOpenWindow = window.getState() != 2
        banner.isVisibleExtra = !this.extraHidden
        banner.start()
        window.startEvent.add(resumeAction)
        window.stopEvent.add(stopAction)
        window.nativeWindowOpenEvent.add(pauseAction)
        window.nativeWindowClosedEvent.add(resumeAction2)
        window.disposeEvent.add(orientationAction)
        // Sets the paused flag from the window as it is now, before any open or close event has
        // fired.
        updatePaused()
    }

    /**
     * Kept in a field so that release() can remove the exact instance that start() added.
     */
    private val adClickAction: (Any?) -> Unit = { handleAdClick() }

    private val stopAction: (Any?) -> Unit = { handleWindowStop() }

    private val resumeAction: (Any?) -> Unit = { handleWindowStart() }

    private fun handleWindowStart() {
        banner.isWindowStopped = false
    }

    private fun handleWindowStop() {
        banner.isWindowStopped = true
    }

    private fun updatePaused() {
        // The banner counts as paused while the window has a native window. The flag is recomputed
        // on both open and close events.
        banner.isWindowPaused = window.hasNativeWindow()
    }

    private val orientationAction: (Any?) -> Unit = { handleOrientation() }

    private fun handleOrientation() {
        banner.isPortraitOrientation = window.isGameRunning()
    }

    private val pauseAction: (Any?) -> Unit = { handlePause() }

    private val resumeAction2: (Any?) -> Unit = { handleResume() }

    private fun handlePause() {
        updatePaused()
    }

    private fun handleResume() {
        updatePaused()
    }
}
