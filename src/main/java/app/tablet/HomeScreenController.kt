/*
 * Lazily builds a weather panel bound to the root view's location and keeps the panel's moment and
 * the location's moment model in step in both directions. A shared flag stops a change copied into
 * the panel from being written back to the location. License changes are posted to the root view's
 * task queue and then update the panel's limited-days display. The panel is created on the first
 * getView call, and dispose must come after that call to detach anything.
 */
package app.tablet

import app.ui.scheme.LandscapeGlView
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.time.Moment
import weather.ui.ForecastPanel as WeatherPanel
import yo.lib.mp.model.YoModel

open class HomeScreenController(private val rootView: LandscapeGlView) {
    private var view: WeatherPanel? = null

    // Set while the panel's moment is synced from the location, so the change is not applied back
    private var suppressMomentUpdates = true

    /**
     * Copies the location's moment into the panel with the suppression flag raised, so
     * applyListener ignores the resulting panel change.
     */
    private val syncListener = object: ObjectEventListener<Moment> {
        override fun onEvent(event: Moment) {
            onMoment(event)
        }

        private fun onMoment(moment: Moment) {
            suppressMomentUpdates = true
            val sourceMoment = rootView.locationHolder.momentModel.moment
            requireView().getMoment().assign(sourceMoment)
            suppressMomentUpdates = false
        }
    }

    /**
     * Handles edits made in the editable panel: notifies the time bar of a user time change, then
     * writes the panel moment into the location. That write fires syncListener, which copies it
     * back under suppression, so the two listeners do not loop.
     */
    private val applyListener = object: ObjectEventListener<Moment> {
        override fun onEvent(event: Moment) {
            onMoment(event)
        }

        private fun onMoment(moment: Moment) {
            if (suppressMomentUpdates) return
            rootView.screen.getControls().getTimeBar().handleUserTimeChange()
            rootView.locationHolder.momentModel.moment.assign(requireView().getMoment())
        }
    }

    /**
     * Does not touch the panel directly; the update is deferred through the root view's task
     * queue.
     */
    private val licenseListener: (Any?) -> Unit = {
        runOnUiThreadIfReady()
    }

    private fun createView(): WeatherPanel {
        val dp = rootView.stage.getUiManager().scale
        val locationHolder = rootView.locationHolder
        // Both listeners are attached before the initial assign below. The flag is still true from
        // its initial value, so the first copy into the panel is not applied back to the location.
        locationHolder.momentModel.moment.onChange.addListener(syncListener)
        view = WeatherPanel(locationHolder.location)
        requireView().setEditable(true)
        requireView().getMoment().onChange.addListener(applyListener)
        requireView().getMoment().assign(locationHolder.momentModel.moment)
        requireView().marginSize = (20 * dp).toInt()
        // Two-way syncing starts only from here, once the panel holds the location's moment.
        suppressMomentUpdates = false
        updateLicenseState()
        YoModel.licenseManager.onChange.add(licenseListener)
        return requireView()
    }

    /**
     * Does nothing if the panel was never created; otherwise it detaches the license,
     * location-moment and panel-moment listeners and disposes the panel.
     */
    fun dispose() {
        if (view != null) {
            YoModel.licenseManager.onChange.removeListener(licenseListener)
            rootView.locationHolder.momentModel.moment.onChange.removeListener(syncListener)
            requireView().getMoment().onChange.removeListener(applyListener)
            requireView().dispose()
        }
    }

    /**
     * Throws if getView has not yet created the panel.
     */
    fun requireView(): WeatherPanel {
        return view ?: throw UninitializedPropertyAccessException("lateinit property view has not been initialized")
    }

    /**
     * The first call creates the panel and wires all listeners; later calls return the same panel.
     */
    fun getView(): WeatherPanel {
        if (view == null) {
            view = createView()
        }
        return requireView()
    }

    private fun runOnUiThreadIfReady() {
        // Skips the post while the root view is disposing, so no update is queued for a view being
        // torn down.
        if (rootView.isDisposing()) return
        rootView.getTaskQueue().post(::updateLicenseOnThread)
    }

    private fun updateLicenseOnThread() {
        updateLicenseState()
    }

    private fun updateLicenseState() {
        val licenseManager = YoModel.licenseManager
        // A free license shows its limited days count; any other license passes -1.
        val daysLeft = if (licenseManager.isFree()) licenseManager.limitedDaysCount else -1
        requireView().setLimitedDaysCount(daysLeft)
    }

    /** The panel, as the screens' layouts name it. */
    val weatherView: WeatherPanel
        get() = getView()

    /**
     * Like weatherView, this and the accessors below all return the lazily created panel from
     * getView.
     */
    val panel: WeatherPanel
        get() = getView()

    val panelController: WeatherPanel
        get() = getView()

    /** The panel's strip of days. */
    fun getForecastView(): WeatherPanel = getView()
}
