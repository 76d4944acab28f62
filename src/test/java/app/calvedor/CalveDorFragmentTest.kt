/*
 * Checks CalveDorFragment and its AndroidCalveDorViewModel: the wait page and the back button, a
 * single error after a retry, and an error dialog on a recreated screen. Two tests hook
 * attachEvent to fetch the view model from the fragment and call beforeOpenView before the
 * fragment's view is built. The wizard callback given to beforeOpenView records the action it
 * receives. Errors are produced by dispatching onInferenceTaskStart and then setting
 * lastTaskError.
 */
package app.calvedor

import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import image.ImageData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import rs.lib.mp.RsError
import window.WizardResult
import yo.app.R
import yo.lib.mp.model.server.ml.SkyMaskInferenceServerTask

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class CalveDorFragmentTest {
    @Test
    fun showsTheWaitPageAndBackReturnsToTheWizard() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val fragment = CalveDorFragment()
        val actions = ArrayList<WizardResult.Action>()
        lateinit var viewModel: AndroidCalveDorViewModel
        // Runs when the fragment attaches, before its view exists, so the view model already holds
        // the landscape path, the images and the callback when the view reads them.
        fragment.attachEvent.add { _: Any ->
            viewModel = ViewModelProvider(fragment).get(AndroidCalveDorViewModel::class.java)
            val mask = ImageData(ByteArray(4), -1, -1)
            viewModel.beforeOpenView("/landscapes/6", ImageData(ByteArray(4), -1, -1), mask) { action, _ -> actions.add(action) }
        }
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()

        val view = fragment.requireView()
        // The texts on screen must come from the view model's waitMessage and disclaimer.
        assertEquals(viewModel.waitMessage, view.findViewById<TextView>(R.id.wait_message).text.toString())
        assertEquals(viewModel.disclaimer, view.findViewById<TextView>(R.id.disclaimer).text.toString())
        // Back must report exactly one BACK action to the wizard callback and finish the view
        // model.
        view.findViewById<View>(R.id.back).performClick()
        assertEquals(listOf(WizardResult.Action.BACK), actions)
        assertTrue(viewModel.isFinished)
    }

    /**
     * A sky detection that fails again after a retry shows its error once.
     */
    @Test
    fun aFailureAfterARetryShowsOneError() {
        val viewModel = AndroidCalveDorViewModel()
        val errors = ArrayList<AndroidCalveDorViewModel.ViewEvent>()
        viewModel.errorEvents.add { e: AndroidCalveDorViewModel.ViewEvent -> errors.add(e) }
        // Two task starts stand for the first attempt and its retry. The error that follows must
        // reach errorEvents once, not once for each start.
        repeat(2) { viewModel.onInferenceTaskStart.dispatch(SkyMaskInferenceServerTask(ByteArray(4))) }
        viewModel.lastTaskError.value = RsError("error", "Error")
        assertEquals(1, errors.size)
    }

    /**
     * A sky detection error after the screen is made again (its activity recreated, the view
     * model kept) shows its dialog on the new screen.
     */
    @Test
    fun anErrorAfterTheScreenIsMadeAgainShowsOnTheNewScreen() {
        val controller = Robolectric.buildActivity(FragmentActivity::class.java).setup()
        val fragment = CalveDorFragment()
        lateinit var viewModel: AndroidCalveDorViewModel
        fragment.attachEvent.add { _: Any ->
            viewModel = ViewModelProvider(fragment).get(AndroidCalveDorViewModel::class.java)
            val mask = ImageData(ByteArray(4), -1, -1)
            viewModel.beforeOpenView("/landscapes/6", ImageData(ByteArray(4), -1, -1), mask) { _, _ -> }
        }
        controller.get().supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        // recreate destroys the activity and builds a new one. The view model fetched before it is
        // the instance the new screen must use to show the error dialog.
        controller.recreate()

        viewModel.onInferenceTaskStart.dispatch(SkyMaskInferenceServerTask(ByteArray(4)))
        viewModel.lastTaskError.value = RsError("error", "Error")
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }
}
