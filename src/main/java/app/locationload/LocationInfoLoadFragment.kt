/*
 * Loads location info for locationId while this Leanback error screen shows a loading title and a
 * progress spinner over the search container. onCreate adds the spinner. onStart builds and starts
 * a LocationInfoLoadTask and subscribes loadFinishedListener to it. On a finish event the listener
 * removes the spinner and then either drops a cancelled task, turns the screen into a network
 * error with a Retry button, or removes this fragment on success. onStop removes the fragment and
 * cancels a running task unless removeSpinner already ran.
 */
package app.locationload

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import androidx.leanback.app.ErrorSupportFragment
import i18n.Localizer
import core.Log
import logging.LogContext
import res.Drawables
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.task.TaskEvent
import yo.app.R
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoLoadTask
import yo.lib.mp.model.location.LocationInfoRequest

/**
 * This frag expects that there is a fragment with search UI in container.
 */
class LocationInfoLoadFragment : ErrorSupportFragment() {
    companion object {
    }

    /**
     * Emptied with removeAll inside removeSpinner.
     */
    val disposables = Signal()
    private lateinit var spinnerFragment: SpinnerFragment
    var locationId: String? = null
    var title: String? = null

    /**
     * Available after load completed
     */
    var info: LocationInfo? = null
    private var loadTask: LocationInfoLoadTask? = null
    /**
     * Set first thing in removeSpinner, so onStop does not remove the fragment and pop the back
     * stack a second time.
     */
    private var detached = false

    private val loadFinishedListener = object : ObjectEventListener<TaskEvent> {
        override fun onEvent(value: TaskEvent) {
            // The spinner is removed on every outcome; retrying after an error brings it back only
            // as the loading title.
            requireActivity().supportFragmentManager.beginTransaction().remove(spinnerFragment).commitAllowingStateLoss()
            val task = loadTask ?: throw IllegalStateException("Required value was null.")
            // Assigned before the outcome is checked, so it is taken from the task on cancellation
            // and error too.
            info = task.info
            if (task.isCancelled) {
                task.onFinishSignal.remove(this)
                loadTask = null
                return
            }
            val error = task.error
            if (error != null) {
                // Here the listener stays subscribed and loadTask is kept, so a retry through
                // errorRetryCallback reports back to this same listener.
                value.markFinishHandled()
                showNetworkError(value.errorRetryCallback, error)
                return
            }
            task.onFinishSignal.remove(this)
            loadTask = null
            // loadTask is already null here, so removeSpinner does not cancel anything and only
            // removes and pops this fragment.
            removeSpinner()
        }
    }

    /**
     * Despite the name, this removes this fragment itself and pops the back stack, cancelling a
     * task that is still running.
     */
    private fun removeSpinner() {
        detached = true
        val task = loadTask
        if (task != null && task.isRunning) {
            task.cancel()
        }
        this.disposables.removeAll()
        val fm = requireActivity().supportFragmentManager
        fm.beginTransaction().remove(this).commitAllowingStateLoss()
        fm.popBackStack()
    }

    private fun loadingTitle(): String {
        // For example, title "Paris" gives "Paris - " plus the localized "Loading" plus "...".
        return title + " - " + Localizer.get("Loading") + "..."
    }

    private fun showNetworkError(callback: TaskEvent.ErrorRetryCallback?, e: Exception?) {
        setTitle(title)
        setImageDrawable(resources.getDrawable(Drawables.errorImage, null))
        setMessage(Localizer.get("Network error"))
        setDefaultBackground(true)
        setButtonText(Localizer.get("Retry"))
        setButtonClickListener { view -> retryLoad(callback, view) }
    }

    private fun retryLoad(callback: TaskEvent.ErrorRetryCallback?, view: View) {
        setTitle(loadingTitle())
        // Only the title changes back to loading; the error image, message and button stay until
        // the next finish event.
        callback?.onRetry(true, true)
    }

    class SpinnerFragment: Fragment() {
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
            // checkNotNull throws IllegalStateException if no container is given.
            val actionBar = ProgressBar(checkNotNull(container).context)
            // Fixed size and centering apply only in a FrameLayout; any other parent keeps the
            // ProgressBar's default layout.
            if (container is FrameLayout) {
                val resources = resources
                val width = resources.getDimensionPixelSize(R.dimen.spinner_width)
                val height = resources.getDimensionPixelSize(R.dimen.spinner_height)
                val layoutParams = FrameLayout.LayoutParams(width, height)
                layoutParams.gravity = Gravity.CENTER
                actionBar.layoutParams = layoutParams
            }
            return actionBar
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(loadingTitle())
        spinnerFragment = SpinnerFragment()
        // Placed in R.id.search_fragment, above the search UI that the class comment says is
        // there.
        requireActivity().supportFragmentManager.beginTransaction().add(R.id.search_fragment, spinnerFragment).commitAllowingStateLoss()
    }

    override fun onStart() {
        super.onStart()
        // Only the finish listener sets loadTask back to null, so a second start while a task is
        // still held fails at once.
        if (loadTask != null) throw RuntimeException("infoLoadTask is not null")
        val locationId = locationId
        if (locationId == null) {
            // Debug builds crash here; other builds log the problem and close the fragment.
            if(Log.isDebug) throw RuntimeException("locationId is null, unexpected")
            Log.error("LocationInfoLoadFragment.doStart(), locationId=null", LogContext.create())
            removeSpinner()
            return
        }
        val request = LocationInfoRequest(locationId)
        request.clientItem = "LocationInfoLoadFragment"
        val task = LocationInfoLoadTask(request)
        // Subscribed before start so no finish event can be missed.
        task.onFinishSignal.add(loadFinishedListener)
        loadTask = task
        task.start()
    }

    override fun onStop() {
        super.onStop()
        if(!detached) removeSpinner()
    }
}
