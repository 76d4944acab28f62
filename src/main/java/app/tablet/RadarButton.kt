/*
 * Round button that toggles the radar on the window model. It shows a radar icon where the
 * selected location supports radar and a map icon elsewhere. Location changes refresh only the
 * icon, while remote config changes refresh both icon and visibility. Both checks run on the model
 * thread, which they assert, then post their result to the button's thread and drop it if the
 * button has been disposed.
 */
package app.tablet

import app.services.AnalyticsFacade
import app.ui.scheme.LandscapeGlView
import core.Platform
import landscape2.LandscapeStage
import rs.lib.mp.event.Event
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.gl.ui.RsButton
import rs.lib.mp.pixi.Sprite2
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationConstants
import yo.lib.mp.model.location.LocationInfoCache
import yo.lib.mp.model.options.GeneralOptions

class RadarButton(private val view: LandscapeGlView) : RsButton() {
    private var radarVisible = false

    private val mapIcon: Sprite2 = LandscapeStage.getStage().iconAtlas.createSprite("ic_map_white_24dp")
    private val radarIcon: Sprite2 = LandscapeStage.getStage().iconAtlas.createSprite("ic_radar_white_24dp")
    private val locationListener: (Any?) -> Unit
    private val locationChangeListener: ObjectEventListener<Event>
    private var typeName = "round-button"

    init {
        isInteractive = true
        isPressable = true
        setLimits(view.screen.buttonLimits)
        setNewSkin(mapIcon)
        locationListener = { updateRadarIcon(); updateRadarVisibility() }
        locationChangeListener = object : ObjectEventListener<Event> {
            override fun onEvent(value: Event) {
                updateRadarIcon()
            }
        }
    }

    override fun onClick() {
        // Logging, marking the feature seen and toggling the radar all happen on the model thread.
        Platform.modelThreadController.post {
            AnalyticsFacade.delegate.logEvent("radar_button_action", null)
            GeneralOptions.markFeatureSeen("radarButton")
            view.getWindowModel().toggleRadar()
        }
    }

    override fun doStageAdded() {
        super.doStageAdded()
        Platform.modelThreadController.post {
            // A button disposed before this post runs never registers its listeners.
            if (isDisposed) return@post

            YoModel.locationManager.onChange.addListener(locationChangeListener)

            // Remote config flags decide visibility, so this listener runs both updates.
            YoModel.remoteConfig.onChange.add(locationListener)

            updateRadarIcon()
            updateRadarVisibility()
        }
    }

    override fun doStageRemoved() {
        super.doStageRemoved()

        Platform.modelThreadController.post {
            YoModel.locationManager.onChange.removeListener(locationChangeListener)
            YoModel.remoteConfig.onChange.remove(locationListener)
        }
    }

    private fun updateRadarIcon() {
        Platform.modelThreadController.assertThread()

        val locationManager = YoModel.locationManager
        // Throws if the selected id does not resolve to a location.
        val location = checkNotNull(locationManager.resolveId(locationManager.selectedId))
        val locationInfo = LocationInfoCache.getOrNull(location)
        // With no cached info the map icon is used. Otherwise radar needs a USA location or a
        // country accepted by isForecaRadarCountry.
        val isRadarSupported = locationInfo != null && (locationInfo.isUsa || LocationConstants.isForecaRadarCountry(locationInfo.countryId))
        threadController.post {
            if (isDisposed) return@post

            setNewSkin(if (isRadarSupported) {
                radarIcon
            } else {
                mapIcon
            })
        }
    }

    private fun updateRadarVisibility() {
        Platform.modelThreadController.assertThread()
        // Hidden in display modes 2 and 3, when no map is available, or unless both remote flags
        // are true.
        radarVisible = view.getDisplayMode() != 3 && view.getDisplayMode() != 2 && YoModel.isMapAvailable && YoModel.remoteConfig.getBoolean("foreca_radar_enabled") && YoModel.remoteConfig.getBoolean("show_radar_button")
        threadController.post {
            if (isDisposed) return@post

            isVisible = radarVisible
        }
    }

    override fun getTypeName(): String {
        return typeName
    }

    override fun setTypeName(typeName: String) {
        this.typeName = typeName
    }
}
