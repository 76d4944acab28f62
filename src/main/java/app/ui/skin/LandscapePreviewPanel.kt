package app.ui.skin

import app.tablet.LandscapeHud
import app.ui.button.PressButton
import core.Platform
import i18n.Localizer
import landscape3.LandscapeChangedEvent
import layout.Layout
import layout.RoundRectBuilder
import layout.VerticalLayout
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.ui.FlowContainer
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfoCache

class LandscapePreviewPanel(private val screen: LandscapeHud) : FlowContainer(buildLayout(screen)) {

    companion object {
        private fun buildLayout(screen: LandscapeHud): Layout {
            val stage = screen.requireStage()
            val s = stage.hitTester.scale
            val hBox = VerticalLayout()
            hBox.setSpacing(20 * s)
            hBox.setColumns(5)
            return hBox
        }
    }

    private val selectListener = object : ObjectEventListener<PressButton> {
        override fun onEvent(value: PressButton) {
            val glLandscapeId = screen.getLandscape().getRequiredInfo().getId()
            val location = screen.getView().getLocationHolder().getLocation()
            val locationId = checkNotNull(location.getId())
            // The landscape id is resolved and saved through the platform thread controller; the
            // UI update is then posted back to the screen's thread. The isDisposed check at each
            // step drops the work if the panel was disposed in between.
            Platform.getThreadController().post(fun() {
                if (isDisposed()) return
                val locationManager = location.getLocationManager()
                val cityId = locationManager.resolveCityId(locationId)
                val locationInfo = LocationInfoCache.get(cityId)
                val currentLandscapeId = YoModel.landscapeManager.resolveLandscapeIdForLocationId(locationId)
                // Location settings are written only when the chosen landscape differs from the
                // one already resolved, so an unchanged choice causes no save.
                if (currentLandscapeId != glLandscapeId) {
                    locationInfo.setLandscapeId(glLandscapeId)
                    locationInfo.apply()
                    locationManager.invalidate()
                    locationManager.apply()
                }
                screen.getThreadController().post(fun() {
                    if (isDisposed()) return
                    screen.getLandscapeSettings().previewVisible = false
                    updateVisibility()
                })
            })
        }
    }

    private val cancelListener = object : ObjectEventListener<PressButton> {
        override fun onEvent(value: PressButton) {
            val win = screen.getLandscapeModel()
            val locationId = checkNotNull(win.getSceneModel().getLocation().getId())
            Platform.getThreadController().post(fun() {
                if (isDisposed()) return
                val currentLandscapeId = YoModel.landscapeManager.resolveLandscapeIdForLocationId(locationId)
                getThreadController().post(fun() {
                    if (isDisposed()) return
                    // Cancel reopens the landscape the location currently resolves to, dropping
                    // the previewed one, and then hides the preview.
                    win.openLandscapeTask2(currentLandscapeId, false)
                    screen.getLandscapeSettings().previewVisible = false
                    updateVisibility()
                })
            })
        }
    }

    private val stageListener: (LandscapeChangedEvent) -> Unit = {
        updateVisibility()
    }

    init {
        val titleButton = PressButton()
        titleButton.setInteractive(false)
        titleButton.build()
        titleButton.setText(Localizer.translate("Landscape") + " - " + Localizer.translate("Preview"))
        titleButton.validate()
        addChild(titleButton)
        val stage = screen.requireStage()
        val s = stage.hitTester.scale
        val roundRectBuilder = RoundRectBuilder()
        roundRectBuilder.setRadius(20 * s)
        roundRectBuilder.setBorderWidth(2)
        val buttonsContainer = FlowContainer(roundRectBuilder)
        addChild(buttonsContainer)
        val chooseButton = PressButton()
        chooseButton.build()
        chooseButton.setText(Localizer.translate("Select"))
        buttonsContainer.addChild(chooseButton)
        chooseButton.clicked.addListener(selectListener)
        val cancelButton = PressButton()
        cancelButton.build()
        cancelButton.setText(Localizer.translate("Cancel"))
        buttonsContainer.addChild(cancelButton)
        cancelButton.clicked.addListener(cancelListener)
        buttonsContainer.validate()
        // The listener is registered once in the constructor and removed only in doDispose, not on
        // stage removal.
        screen.getLandscapeController().getLandscapeNest().changeDispatcher.add(stageListener)
    }

    private fun updateVisibility() {
        setVisible(screen.getLandscapeSettings().previewVisible)
        invalidateLayout()
        validate()
    }

    override fun doDispose() {
        screen.getLandscapeController().getLandscapeNest().changeDispatcher.remove(stageListener)
        super.doDispose()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        updateVisibility()
    }
}
