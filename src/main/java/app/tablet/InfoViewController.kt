/*
 * Builds a TimeBar on first request for a landscape view and keeps it in step with the location's
 * moment, the landscape settings' timezone, the license state and a debug option. The bar's moment
 * and the moment model's moment mirror each other: model changes are copied into the bar, and
 * edits made on the bar are pushed back as an instant moment through the moment controller. The
 * update methods dereference view, so getOrCreateView must run before any of them. dispose always
 * removes the license callback and removes the other listeners only once the view exists.
 */
package app.tablet

import app.timebar.TimeBar
import app.ui.scheme.LandscapeGlView
import landscapecontext.FrameDelta
import core.Platform
import rs.lib.mp.event.DataEvent
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.time.Moment
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.DebugOptions

@Suppress("SpellCheckingInspection", "PropertyName", "FunctionName", "LocalVariableName", "unused", "ConstPropertyName", "RedundantSuppression")
class InfoViewController(private val rootView: LandscapeGlView) {
    /**
     * Checks that it runs on the main thread, then defers the limit update to the view's task
     * queue instead of applying it inline.
     */
    private val licenseListener: (Any?) -> Unit = {
        Platform.getMainThreadController().assertThread()
        rootView.getTaskQueue().post { updateLicenseLimit() }
    }
    /**
     * Works like licenseListener: it checks the main thread and queues updateMinHours on the
     * view's task queue.
     */
    private val optionsListener = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            Platform.getMainThreadController().assertThread()
            rootView.getTaskQueue().post { this@InfoViewController.updateMinHours() }
        }
    }

    lateinit var view: TimeBar
        private set

    private val contextListener = object : ObjectEventListener<DataEvent> {
        override fun onEvent(value: DataEvent) {
            val delta = value.data as FrameDelta
            // Skips frame deltas that change neither everything nor the timezone, so the label
            // offset is recomputed only when it can have moved.
            if (!delta.all && !delta.timezone) return
            this@InfoViewController.updateHours()
        }
    }

    private val momentListener = object : ObjectEventListener<Moment> {
        override fun onEvent(value: Moment) {
            // moodListener is detached while the model's moment is copied into the bar, so this
            // assign does not reach moodListener and get pushed back to the model as an edit.
            view.moment.onChange.remove(moodListener)
            val locationHolder = rootView.locationHolder
            val momentController = locationHolder.momentModel.moment
            view.moment.assign(momentController)
            view.moment.onChange.add(moodListener)
        }
    }

    private val moodListener = object : ObjectEventListener<Moment> {
        override fun onEvent(value: Moment) {
            // Any change to the bar's moment cancels a running time swipe and makes the bar's
            // moment the model's instant moment.
            rootView.screen.controls.timeSwipe.cancel()
            val momentController = view.moment
            val locationHolder = rootView.locationHolder
            val momentController2 = locationHolder.momentModel.momentController
            momentController2.setInstantMoment(momentController)
        }
    }


    private fun createView(): TimeBar {
        val holder = rootView.locationHolder
        val localeThreadController = holder.location
        val stage = holder.momentModel
        val stageRenderer = TimeBar(localeThreadController, stage)
        // view is assigned before the update calls below because each of them dereferences it.
        view = stageRenderer

        rootView.screen.landscapeSettings.onChange.add(contextListener)

        stage.moment.onChange.add(momentListener)
        // The first copy is made after subscribing to the model, and moodListener is attached only
        // afterwards so this initial assign is not sent back.
        view.moment.assign(stage.moment)
        view.moment.onChange.add(moodListener)

        updateHours()
        updateLicenseLimit()
        val model = YoModel
        val license = model.licenseManager
        license.onChange.addCallback(licenseListener)
        updateMinHours()
        val options = YoModel.options
        options.onChange.add(optionsListener)
        return view
    }

    fun dispose() {
        val model = YoModel
        val license = model.licenseManager
        license.onChange.removeCallback(licenseListener)
        // Apart from the license callback, listeners are registered only by createView, so they
        // are removed only when the view was created.
        if (::view.isInitialized) {
            view.moment.onChange.remove(moodListener)
            val stage = rootView.locationHolder.momentModel
            stage.moment.onChange.remove(momentListener)
            rootView.screen.landscapeSettings.onChange.remove(contextListener)
            val options = YoModel.options
            options.onChange.remove(optionsListener)
        }
    }

    fun getOrCreateView(): TimeBar {
        // Creates the bar once; later calls return the same instance.
        if (!::view.isInitialized) {
            view = createView()
        }
        return view
    }

    private fun updateLicenseLimit() {
        val model = YoModel
        val license = model.licenseManager
        val free = license.isFree()
        // A free license passes limitedDaysCount to the bar, for example 3 gives setAlertHours(3);
        // any other license passes -1.
        var limit = if (free) {
            license.limitedDaysCount
        } else {
            -1
        }
        view.setAlertHours(limit)
    }

    private fun updateMinHours() {
        val options = DebugOptions
        view.visibleHours = options.minHoursToFillScreen.toFloat()
    }

    private fun updateHours() {
        val parent = rootView.screen.landscapeSettings
        val contextParam = parent.moment
        // The timezone is converted with toInt, so any fractional part is dropped before it is
        // used as the label offset.
        val async = contextParam.timeZone.toInt()
        view.setLabelOffset(async)
    }
}
