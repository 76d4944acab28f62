/*
 * Builds and places the HUD's info column: an InfoPanel, a LandscapePreviewPanel, a
 * WeatherStatePanel and a VisibilitySlider, added in that order as children of infoContainer. A
 * visibility or size change in any item triggers relayout, which invalidates the container and the
 * screen layout and recomputes whether the column shows. layoutItems stacks the visible items from
 * a given top. In compact layout it centres them; otherwise it fits them between the time
 * indicator or the LIVE button and an inspector anchor view. dispose unsubscribes from and
 * disposes every item and detaches the screen and touch listeners.
 */
package app.tablet

import app.services.CrashlyticsFacade
import app.ui.button.BaseController
import app.ui.skin.LandscapePreviewPanel
import app.ui.skin.VisibilitySlider
import app.weather.panel.WeatherStatePanel
import build.BuildFlags
import i18n.Localizer
import layout.VerticalLayout
import core.DebugFlags
import core.Platform
import rs.lib.mp.event.Event
import rs.lib.mp.event.ObjectEventListener
import yo.lib.mp.model.options.GeneralOptions

class ScreenController(private val screen: LandscapeHud) {
    private var timeline: WeatherStatePanel
    private val settingsListener: ObjectEventListener<Any?>
    private val errorListener: ObjectEventListener<Any?>
    private val visibilityListener: ObjectEventListener<Event>
    private val layoutListener: ObjectEventListener<Event>
    private val clickListener: ObjectEventListener<Any?>
    private var panel: LandscapePreviewPanel
    private val items = ArrayList<BaseController>()
    private val stageListener: (Any?) -> Unit

    private var bottomPanel: VisibilitySlider

    val infoContainer: BaseController

    init {
        val stage = screen.view.locationHolder.momentModel
        timeline = WeatherStatePanel(stage)
        settingsListener = object : ObjectEventListener<Any?> {
            override fun onEvent(value: Any?) {
                // Work is posted to the main thread. The id "currentSettings" opens the current
                // settings; any other value is reported as unexpected and falls back to the
                // general settings.
                Platform.getMainThreadController().post {
                    val info = screen.view.uiController
                    if (value == "currentSettings") {
                        info.openCurrentSettings()
                    } else {
                        CrashlyticsFacade.report(IllegalStateException("Unexpected event id"))
                        info.openSettings()
                    }
                }
            }
        }

        errorListener = object : ObjectEventListener<Any?> {
            override fun onEvent(value: Any?) {
                // The last error is read when the event arrives, before posting, and an absent
                // error throws there. The dialog text uses the message, or the details when the
                // message is null.
                val error = timeline.getLastError() ?: throw IllegalStateException("Required value was null.")
                Platform.getMainThreadController().post {
                    val text = error.message ?: error.details
                    val dialogs = screen.view.uiController.createDialog()
                    dialogs.setTitle(Localizer.get("Error"))
                    dialogs.setMessage(text)
                    dialogs.show()
                }
            }
        }
        visibilityListener = object : ObjectEventListener<Event> {
            override fun onEvent(value: Event) {
                relayout()
            }
        }
        layoutListener = object : ObjectEventListener<Event> {
            override fun onEvent(value: Event) {
                relayout()
            }
        }
        clickListener = object : ObjectEventListener<Any?> {
            override fun onEvent(value: Any?) {
                // Any touch start on the scene clears the timeline's pressed state.
                timeline.resetPressed()
            }
        }

        stageListener = {
            updateVisibility()
        }

        var lay = VerticalLayout()
        lay.setGap(5f)
        var item = BaseController()
        item.setName("info-flow")
        infoContainer = item

        items.add(InfoPanel(screen))

        panel = LandscapePreviewPanel(screen)
        items.add(panel)

        // Reload is turned off in preview mode and in demo mode.
        timeline.reloadEnabled = !DebugFlags.isPreviewMode && !DebugFlags.isDemoMode
        items.add(timeline)

        timeline.applySkin(screen.hudReadConflict)
        // Only display mode 1 makes the timeline interactive, and only then are its settings and
        // location requests handled.
        val interactive = screen.view.getDisplayMode() == 1
        timeline.setInteractiveMode(interactive)
        if (interactive) {
            timeline.onSettingsRequest.add(settingsListener)
            timeline.onLocationRequest.add(errorListener)
        }

        bottomPanel = VisibilitySlider(screen)
        bottomPanel.setStyle(screen.requireStage().getHitTester().getStyleSheet().getDefaultStyle())
        items.add(bottomPanel)

        var n = items.size
        // Each item is subscribed and added as a child; the list order is also the top-to-bottom
        // order used by layoutItems.
        for (i in 0 until n) {
            val item = items[i]
            item.onVisibilityChange.add(visibilityListener)
            item.onSizeChange.add(layoutListener)
            infoContainer.addChild(item)
        }

        screen.sceneView.touchTracker.onTouchStart.add(clickListener)
        screen.updateEvent.add(stageListener)
        updateVisibility()
    }

    fun dispose() {
        var n = items.size
        for (i in 0 until n) {
            val item = items[i]
            item.onVisibilityChange.remove(visibilityListener)
            item.onSizeChange.remove(layoutListener)
            item.dispose()
        }
        items.clear()

        timeline.onSettingsRequest.remove(settingsListener)
        timeline.onLocationRequest.remove(errorListener)

        screen.updateEvent.remove(stageListener)
        screen.sceneView.touchTracker.onTouchStart.remove(clickListener)
    }


    private fun relayout() {
        infoContainer.invalidate()
        screen.invalidateLayout()
        updateVisibility()
    }

    fun layoutItems(top: Float) {
        // Requires the screen to be attached to a stage; the !! throws otherwise.
        val stage = screen.stage!!
        val scale = stage.getHitTester().scale
        VerticalLayout().setGap(5f)
        BaseController().setName("info-flow")
        val padding = 4f * scale
        // height serves as a unit of margin, 16 scaled pixels, rather than as an item height.
        val height = 16 * scale
        val sideSpace = screen.width
        val container = screen.liveButtonController.buttonContainer

        var x: Float
        var y = top
        var totalHeight = 0f
        var first = true

        val n = items.size
        for (i in 0 until n) {
            val item = items[i]
            if (!item.isVisible) continue

            val isSlider = (item === bottomPanel && bottomPanel.isVisible)

            // By default an item is centred; for example, a width of 1000 and an item width of 200
            // give x = 400.
            x = sideSpace / 2 - item.width / 2
            if (BuildFlags.isCompactLayout()) {
                // In compact layout the slider is stretched to the width minus four units and
                // offset by two, so at scale 1 and width 1000 it gets width 936 at x = 32.
                if (isSlider) {
                    var width = sideSpace - height * 4
                    bottomPanel.width = width
                    x = height * 2
                }

                if (first) {
                    first = false
                }
            } else {
                val battery = screen.inspectorFolderController.getBatteryView()
                val link = screen.inspectorFolderController.getLinkView()

                val linkIsShown = screen.inspectorFolderController.getLinkButton().isShown()

                // The battery view is the anchor while the link button is shown; otherwise the
                // link view is.
                val anchor = if (linkIsShown) battery else link

                // anchorRight is the space from the anchor's left edge to the right side of the
                // screen.
                var anchorRight = sideSpace - anchor.x
                var time = screen.timeIndicatorController.ensureView()
                var timeRight = (time.x + time.width)
                var leftEdge = timeRight

                // Without room beside the time indicator, move the item next to or below the LIVE button,
                // and finally below the anchor.
                if (sideSpace - (timeRight + anchorRight + 2 * height) < item.width) {
                    var containerRight = container.x + container.width
                    y = container.y
                    leftEdge = containerRight

                    if (sideSpace - (containerRight + anchorRight + 2 * height) < item.width) {
                        y = container.y + container.height + padding
                        leftEdge = 0f

                        if (sideSpace - (anchorRight + 0f + 2 * height) < item.width) {
                            y = anchor.y + anchor.height + padding
                            anchorRight = 0f
                        }
                    }
                }
                // Centres the item in the gap between the left edge of its row (time indicator,
                // LIVE button or screen edge) and the anchor, each with one unit of margin.
                x = leftEdge + height + (sideSpace - (leftEdge + anchorRight + 2 * height)) / 2 - item.width / 2
                val anchorLeft = anchor.x

                // Keeps one unit of gap before the anchor. With width 1000, scale 1, timeRight 200
                // and anchor.x 800, a 300-wide item gets x = 200 + 16 + 284 - 150 = 350, which
                // ends at 650 and needs no shift.
                if (item.width + x > anchorLeft - height) {
                    x = anchorLeft - height - item.width
                }

                // Pulls back an item pushed left past the screen edge by the anchor clamp.
                if (x < 0) x = 0f
                if (isSlider) {
                    // In the wide layout the slider starts at a fixed 200 scaled pixels and
                    // stretches to two units before the anchor.
                    x = 200 * scale
                    item.width = anchorLeft - x - 2 * height
                }
            }


            item.setX(x)
            item.setY(y)

            // The next row starts from top plus the summed heights and paddings, so a y moved
            // beside the LIVE button or below the anchor does not carry over; the total includes a
            // trailing padding.
            totalHeight += item.height + padding
            y = top + totalHeight
        }

        infoContainer.height = totalHeight
    }

    private fun updateVisibility() {

        // The column shows only when it is TV mode or the tutorial is complete, screen.getTime()
        // is 0 and no messages are pending.
        val visible = (BuildFlags.isTvMode() || GeneralOptions.isTutorialComplete) && (screen.getTime() == 0 && !screen.hasPendingMessages())

        infoContainer.isVisible = visible
    }

    fun refreshVisibility() {
        updateVisibility()
    }
}
