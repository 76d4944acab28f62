/*
 * Shows the selected location's title as a lazily created text label. createView subscribes to the
 * location manager's changes and disposeView removes that subscription, so the two must be called
 * in pairs.
 */
package app.weather2

import graphics.sprite.TextField
import graphics.sprite.TextLabelFactory
import rs.lib.mp.event.Event
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayObject
import yo.lib.mp.model.location.LocationInfoCache

class LocationItem : WeatherItem() {
    private val lazyText = lazy(::createText)
    private val text by lazyText
    private val locationListener = object : ObjectEventListener<Event> {
        override fun onEvent(value: Event) {
            // The work is posted through the view's thread controller, where the inspector is
            // refreshed before the title is redrawn.
            view.threadController.post {
                inspector.refresh()
                updateView()
            }
        }
    }

    override fun createView() {
        inspector.momentModel.location.locationManager.onChange.add(locationListener)
    }

    override fun applyStyle() {
        applyColors()
    }

    override fun updateView() {
        val locationManager = inspector.momentModel.location.locationManager
        val locationId = locationManager.resolveId(locationManager.selectedId)
        // The selected id is resolved first. A location whose info is not in the cache throws
        // instead of showing an empty title.
        val info = LocationInfoCache.getOrNull(locationId) ?: throw RuntimeException("info missing for locationId=$locationId")
        val title = info.formatTitle()
        text.setText(title)
        applyColors()
    }

    override fun disposeView() {
        inspector.momentModel.location.locationManager.onChange.remove(locationListener)
    }

    override val view: DisplayObject get() {
        return text
    }

    private fun createText(): TextField {
        val text = TextLabelFactory.create(inspector.smallFontStyle)
        text.alignment = 0
        return text
    }

    private fun applyColors() {
        val text = text
        text.multColor = inspector.textColor
        text.alpha = inspector.textAlpha
    }

}
