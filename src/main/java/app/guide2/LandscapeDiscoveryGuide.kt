/*
 * Points a button tooltip at the screen's landscape button. When that tooltip's close callback
 * fires, it opens the landscape organizer with scroll and discovery extras, then finishes when the
 * organizer returns. Tooltip creation and showing run on the GL thread, while finish runs on the
 * UI thread. A reminder counter paces how often the guide is offered: shouldShow raises it when a
 * reminder is not due, and disposal raises it after more than 5000 ms on screen.
 */
package app.guide2

import i18n.Localizer
import core.Log
import core.Platform
import app.services.AnalyticsFacade
import header.ButtonTooltip
import math.MathUtils2
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.ObjectEventListener
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.ui.LandscapeOrganizerResult

class LandscapeDiscoveryGuide(host: GuideHost): TimedGuide(host) {
    companion object {
        /**
         * Has a side effect: while the landscape button was never tapped and no landscape was
         * selected, each call whose reminder is not due increments the counter before returning
         * false.
         */
        fun shouldShow(): Boolean {
            if (!GeneralOptions.wasLandscapeButtonTapped && !GeneralOptions.wasAnyLandscapeSelected) {
                if (MathUtils2.isRemindDue(GeneralOptions.landscapeDiscoveryGuideRemindCounter)) return true
                GeneralOptions.landscapeDiscoveryGuideRemindCounter++
            }
            return false
        }

    }

    var scrollToMiddle = false
    var isGalleryAndCameraButtons = false
    private var organizer: ButtonTooltip? = null
    var isCancelled = false

    /**
     * Landscape to scroll the landscape organizer to.
     */
    var scrollTarget: String? = null

    var tracker = EventDispatcher<Any?>(null)
        private set
    /**
     * Copied to the tooltip's step when the tooltip is built.
     */
    var step = 2
    var title: String? = Localizer.get("Landscape collection")
    private val organizerListener = OrganizerListener()

    override fun doLaunch() {
        Log.i("LandscapesDiscoveryGuide.launch()")
        // The 10000 ms timer is stopped in onTooltipClosed, before the organizer opens.
        startTimer(10000L)
        window.glThreadController.post { showOrganizerOnReady() }
    }

    override fun onStart() {
        window.glThreadController.post { onShowOrganizer() }
    }

    /**
     * If the tooltip was never created, there is nothing to show, so the guide finishes on the UI
     * thread instead.
     */
    private fun onShowOrganizer() {
        if (disposed) return
        val organizer = organizer
        if (organizer != null) {
            organizer.show()
        } else {
            Platform.runOnUiThread {
                finish()
            }
        }
    }

    private fun showButtonTooltip() {
        // The close callback is moved to the UI thread, where finish and the organizer launch
        // happen.
        val tooltip = ButtonTooltip(screen.landscapeButton) {
            Platform.runOnUiThread { onTooltipClosed() }
        }
        // A null title shows as an empty string.
        tooltip.title = title ?: ""
        tooltip.step = step
        tooltip.events.add(organizerListener)
        tooltip.start()
        organizer = tooltip
    }

    private fun onTooltipClosed() {
        // A guide disposed while the tooltip was open still calls finish, so it doesn't stay
        // unfinished.
        if (disposed) {
            finish()
            return
        }
        disposeTimer()
        if (window.isDisposed) {
            finish()
            return
        }
        launchOrganizer()
    }

    private fun launchOrganizer() {
        val params = hashMapOf<String, Any>()
        // The scroll target is sent only when set, but the scroll-to-middle flag is always sent.
        scrollTarget?.let { params["extra_scroll_to_landscape"] = it }
        params["extra_scroll_to_middle"] = scrollToMiddle
        if (isGalleryAndCameraButtons) {
            params["extra_gallery_and_camera_buttons_discovery"] = true
        }

        // Listeners on tracker are told just before the organizer opens.
        tracker.dispatch()

        val args = hashMapOf<String, Any?>()
        args["name"] = "landscape_discovery_guide_open_landscape"
        AnalyticsFacade.logEvent("action", args)
        window.openLandscapeOrganizer(null, params, ::onLandscapeOrganizerFinish)
    }

    private fun showOrganizerOnReady() {
        if (disposed) return
        showButtonTooltip()
    }

    private fun onLandscapeOrganizerFinish(result: LandscapeOrganizerResult) {
        // isCancelled becomes true only when this guide asked for gallery and camera discovery and
        // the result's isGalleryAndCameraButtonsDiscovery is also true.
        val photoLandscapeDiscovery = !result.isGalleryAndCameraButtonsDiscovery
        if (isGalleryAndCameraButtons && !photoLandscapeDiscovery) {
            isCancelled = true
        }
        // The active check stops a second finish if the guide already ended.
        if (active) finish()
    }

    override fun doDispose() {
        organizer?.let {
            it.events.remove(organizerListener)
            // The tooltip lives on the GL thread; it is dismissed there unless already gone.
            window.glThreadController.post {
                // The tooltip is disposed only if the window still exists and the button still
                // points to this same tooltip.
                if (!window.isDisposed && screen.landscapeButton.guideController === it) it.dispose()
            }
        }
        organizer = null
        super.doDispose()
        // Example: disposed 6000 ms after launch raises the counter, but 3000 ms does not.
        if (isLaunched && (Platform.getTime() - getLaunchTime()) > 5000L) {
            GeneralOptions.landscapeDiscoveryGuideRemindCounter++
        }

    }

    private inner class OrganizerListener : ObjectEventListener<ButtonTooltip.ButtonGuideEvent> {
        override fun onEvent(event: ButtonTooltip.ButtonGuideEvent) {
            val controller = event.controller
            // Removing itself means only the first tooltip event is handled.
            controller.events.remove(this)
            // Action 1 counts as a cancel and finishes the guide. Any other action clears
            // isCancelled and leaves the flow to the close callback.
            isCancelled = event.action == 1
            if (isCancelled) {
                Platform.runOnUiThread {
                    if (disposed) return@runOnUiThread
                    finish()
                }
            }
        }
    }

    /**
     * Started by another guide, which finishes after it
     */
    var isNested = false
}
