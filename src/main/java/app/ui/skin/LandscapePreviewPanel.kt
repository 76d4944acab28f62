/*
 * Overlay shown while a landscape is previewed, with a title and Select and Cancel buttons. Select
 * saves the previewed landscape id into the location's city info when it differs from the one
 * resolved for that location; Cancel reopens the resolved landscape. Both do model work in a task
 * posted to the platform thread controller and post UI work back, checking isDisposed before each
 * step. Visibility follows previewVisible in the screen's landscape settings, rechecked on stage
 * add, nest changes and after either button.
 */
package app.ui.skin

import app.tablet.LandscapeHud
import app.ui.button.PressButton
import core.Platform
import i18n.Localizer
import landscape3.LandscapeChangedEvent
import layout.Layout
import layout.HorizontalLayout
import layout.VerticalLayout
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.ui.FlowContainer
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfoCache

class LandscapePreviewPanel(private val screen: LandscapeHud) : FlowContainer(buildLayout(screen)) {

    companion object {
        /**
         * In the companion because it builds the superclass constructor argument before instance
         * fields exist.
         */
        private fun buildLayout(screen: LandscapeHud): Layout {
            val stage = screen.requireStage()
            val s = stage.hitTester.scale
            val hBox = VerticalLayout()
            hBox.setGap(20 * s)
            hBox.setHorizontalAlign(1)
            return hBox
        }
    }

    private val selectListener = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            // Ids are read on click, before the post, so the later steps use the landscape and
            // location current at that moment.
            val glLandscapeId = screen.getLandscape().requiredInfo.id
            val location = screen.getView().locationHolder.location
            val locationId = checkNotNull(location.id)
            Platform.getThreadController().post(fun() {
                if (isDisposed) return
                val locationManager = location.locationManager
                val cityId = locationManager.resolveCityId(locationId)
                val locationInfo = LocationInfoCache.get(cityId)
                val currentLandscapeId = YoModel.landscapeManager.resolveLandscapeIdForLocationId(locationId)
                // Only writes when the resolved id differs; then both the city info and the
                // location manager are applied.
                if (currentLandscapeId != glLandscapeId) {
                    locationInfo.landscapeId = glLandscapeId
                    locationInfo.apply()
                    locationManager.invalidate()
                    locationManager.apply()
                }
                // UI changes are posted back to the screen's thread controller, and the disposal
                // check repeats there.
                screen.getThreadController().post(fun() {
                    if (isDisposed) return
                    screen.getLandscapeSettings().previewVisible = false
                    updateVisibility()
                })
            })
        }
    }

    private val cancelListener = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            val win = screen.getLandscapeModel()
            val locationId = checkNotNull(win.sceneModel.location.id)
            Platform.getThreadController().post(fun() {
                if (isDisposed) return
                // The id is resolved in the platform-posted task, then the open happens in a task
                // posted to this container's thread controller.
                val currentLandscapeId = YoModel.landscapeManager.resolveLandscapeIdForLocationId(locationId)
                threadController.post(fun() {
                    if (isDisposed) return
                    win.openLandscape(currentLandscapeId, false)
                    screen.getLandscapeSettings().previewVisible = false
                    updateVisibility()
                })
            })
        }
    }

    /**
     * Registered on the nest's change dispatcher, so every landscape change rechecks visibility.
     */
    private val stageListener: (Any?) -> Unit = {
        updateVisibility()
    }

    init {
        val titleButton = PressButton()
        titleButton.isInteractive = false
        titleButton.initialize()
        titleButton.setText(Localizer.translate("Landscape") + " - " + Localizer.translate("Preview"))
        titleButton.validate()
        addChild(titleButton)
        val stage = screen.requireStage()
        val s = stage.hitTester.scale
        val roundRectBuilder = HorizontalLayout()
        roundRectBuilder.setGap(20 * s)
        roundRectBuilder.setVerticalAlign(1)
        val buttonsContainer = FlowContainer(roundRectBuilder)
        addChild(buttonsContainer)
        val chooseButton = PressButton()
        chooseButton.initialize()
        chooseButton.setText(Localizer.translate("Select"))
        buttonsContainer.addChild(chooseButton)
        chooseButton.clicked.addListener(selectListener)
        val cancelButton = PressButton()
        cancelButton.initialize()
        cancelButton.setText(Localizer.translate("Cancel"))
        buttonsContainer.addChild(cancelButton)
        cancelButton.clicked.addListener(cancelListener)
        buttonsContainer.validate()
        // Registered here and removed only in doDispose, so it stays attached across stage add and
        // remove.
        screen.getLandscapeController().nest.changeDispatcher.add(stageListener)
    }

    /**
     * Sets visibility from previewVisible, then invalidates and validates so the layout reflects
     * it.
     */
    private fun updateVisibility() {
        setVisible(screen.getLandscapeSettings().previewVisible)
        invalidateLayout()
        validate()
    }

    override fun doDispose() {
        screen.getLandscapeController().nest.changeDispatcher.remove(stageListener)
        super.doDispose()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        updateVisibility()
    }
}
