package yo.host.ui.landscape

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import rs.lib.mp.event.MotionSignal
import yo.app.R

/**
 * The landscape organizer over the main screen; its host puts the category list into
 * landscape_categories_fragment.
 */
class LandscapeOrganizerFragment : Fragment() {
    /**
     * Dispatched with the fragment each time it is created, so its host binds the view model again.
     */
    val viewModel = MotionSignal<Fragment>()

    /**
     * Dispatched with the fragment when it is detached.
     */
    val thumbnailLoader = MotionSignal<Any?>()

    /**
     * Dispatched before the organizer opens another activity, and once that activity has closed.
     */
    val finishSignal = MotionSignal<Any?>()
    val resultSignal = MotionSignal<Any?>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel.dispatch(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.landscape_organizer_fragment, container, false)

    override fun onDetach() {
        super.onDetach()
        thumbnailLoader.dispatch(this)
    }

    /**
     * A page opened over the category list closes first; false when there is none.
     */
    fun onBackPressed(): Boolean {
        if (childFragmentManager.backStackEntryCount == 0) return false
        childFragmentManager.popBackStack()
        return true
    }
}
