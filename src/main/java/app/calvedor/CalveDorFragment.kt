/*
 * Hosts the sky-cutout wizard page by obtaining AndroidCalveDorViewModel from the fragment's
 * ViewModel store, drawing its ViewState into the layout and showing an error dialog for each
 * ShowTaskError event. Listeners are added in createView and removed in onDestroyView, which also
 * detaches the model and calls goBack if the model has not finished. onPause and onResume forward
 * to pauseUpdates and resumeUpdates, so deferred wizard callbacks and finish run only while the
 * fragment is resumed. The device Back key, the on-screen back button and the dialog's Cancel all
 * call goBack.
 */
package app.calvedor

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProviders
import app.host.BackHandlingFragment
import i18n.Localizer
import core.Log
import app.services.CrashlyticsFacade
import yo.app.R

class CalveDorFragment: BackHandlingFragment() {
    /**
     * Lazy, so the ViewModel store is queried on first use rather than at construction, and the
     * same instance is returned afterwards.
     */
    private val viewModelLazy = lazy { createViewModel() }

    private val viewModel: AndroidCalveDorViewModel get() = viewModelLazy.value

    /**
     * Stored as fields so removeListener in onDestroyView receives the same instances that
     * addListener did.
     */
    private val errorListener = { e: AndroidCalveDorViewModel.ViewEvent -> onViewEvent(e) }

    private val viewStateListener = { e: AndroidCalveDorViewModel.ViewState -> onViewStateChanged(e) }

    private fun onViewEvent(e: AndroidCalveDorViewModel.ViewEvent) {
        handleEvent(e)
    }

    private fun onViewStateChanged(viewState: AndroidCalveDorViewModel.ViewState) {
        handleViewState(viewState)
    }

    private fun handleEvent(event: AndroidCalveDorViewModel.ViewEvent) {
        Log.log("MelvaDex.Wizard", "handleEvent: $event")
        when (event) {
            is AndroidCalveDorViewModel.ViewEvent.ShowTaskError -> {
                // A new dialog is built per event; requireActivity throws if the fragment is not
                // attached when the event arrives.
                AlertDialog.Builder(requireActivity())
                    .setTitle(Localizer.get("Error"))
                    .setMessage(event.message)
                    .setPositiveButton(Localizer.get("Retry")) { dialog, which -> onRetryClicked(dialog, which) }
                    .setNegativeButton(Localizer.get("Cancel")) { dialog, which -> onCancelClicked(dialog, which) }
                    .create()
                    .show()
            }
        }
    }

    private fun onRetryClicked(dialog: DialogInterface?, which: Int) {
        viewModel.retry()
    }

    private fun onCancelClicked(dialog: DialogInterface?, which: Int) {
        viewModel.goBack()
    }

    private fun handleViewState(viewState: AndroidCalveDorViewModel.ViewState) {
        Log.log("MelvaDex.Wizard", "handleViewState: $viewState")
        // States arriving with no view are dropped; since every field is set on each call, the
        // next state after the view exists repaints the whole page.
        val view = this.view ?: return
        // The back button's listener is set again on every state change.
        view.findViewById<View>(R.id.back).setOnClickListener { e -> onBackButtonClick(e) }
        view.findViewById<TextView>(R.id.wait_message).text = viewState.waitMessage
        val photoView = view.findViewById<ImageView>(R.id.photo)
        // If loading the photo throws, the exception is logged and the model ends the step through
        // logAndFinish, which calls done().
        try {
            photoView.setImageURI(viewState.photoUri)
        } catch (e: Exception) {
            CrashlyticsFacade.logException(e)
            viewModel.logAndFinish()
        }
        view.findViewById<TextView>(R.id.disclaimer).text = viewState.disclaimer
        val progressBar = view.findViewById<ProgressBar>(R.id.progress)
        // The model reports progress as a 0 to 100 percent, so max is fixed at 100.
        progressBar.isIndeterminate = false
        progressBar.max = 100
        progressBar.progress = viewState.progress
    }

    private fun onBackButtonClick(e: View?) {
        viewModel.goBack()
    }

    private fun createViewModel(): AndroidCalveDorViewModel {
        return ViewModelProviders.of(this).get(AndroidCalveDorViewModel::class.java)
    }

    override fun onPause() {
        // Updates pause before super and resume after super, so deferred calls run only once the
        // fragment is fully resumed.
        viewModel.pauseUpdates()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        viewModel.resumeUpdates()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Loading starts only once the view exists, so the first ViewState from startLoading can
        // be drawn instead of dropped by handleViewState.
        viewModel.startLoading()
    }

    /**
     * The user pressed the Back button on the device.
     * @return true, as the back press is always handled here
     */
    override fun handleBack(): Boolean {
        viewModel.goBack()
        return true
    }

    override fun createView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.sky_cutout_page_fragment, container, false)
        // Listeners are added on each view creation and removed in onDestroyView.
        viewModel.errorEvents.addListener(errorListener)
        viewModel.viewState.addListener(viewStateListener)
        return view
    }

    override fun onDestroyView() {
        // onFinish is cleared before goBack and detach run, so whatever those calls trigger cannot
        // reach it.
        viewModel.onFinish = null
        viewModel.errorEvents.removeListener(errorListener)
        viewModel.viewState.removeListener(viewStateListener)
        // Leaving the page while the model is unfinished is treated as going back.
        if (!viewModel.isFinished) {
            viewModel.goBack()
        }
        viewModel.detach()
        super.onDestroyView()
    }
}
