/*
 * Base fragment that creates its view only when the host activity reports itself ready, and
 * reports attach and detach through signals. The host is asked once in onCreate; when it is not
 * ready, onCreateView returns null, the subclass's createView is never called and the options-menu
 * flag is not applied. Subclasses supply createView and may override handleBack, canRestore,
 * isEnabled, isModal and onReady. The protected helpers pass title, result, intent, view lookup
 * and menu calls on to the activity, so they need the fragment attached. Lifecycle logging is
 * switched by one flag shared by all instances.
 */
package app.host

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import app.log.Logger
import rs.lib.mp.event.MotionSignal

abstract class BackHandlingFragment : Fragment() {

    companion object {
        /**
         * Shared by every instance; with JvmField in the companion, Java code sees it as a static
         * field.
         */
        @JvmField
        var debugLogging: Boolean = false
    }

    /**
     * Defaults to the runtime subclass's simple name rather than this class's name; subclasses may
     * replace it.
     */
    var logTag: String? = javaClass.simpleName
        protected set

    /**
     * Dispatched with this fragment on every onAttach; all its listeners are removed in onDestroy.
     */
    @JvmField
    var attachEvent = MotionSignal<BackHandlingFragment>()
    /**
     * Dispatched in onDetach and cleared right after, so its listeners do not carry over to a
     * later attach.
     */
    @JvmField
    var detachEvent = MotionSignal<BackHandlingFragment>()
    private var isActive = true

    /**
     * Set in each onCreate; it decides both whether onCreateView builds a view and whether
     * onDestroy calls onReady.
     */
    private var isReady: Boolean = false
    private var hasOptionsMenu: Boolean = false

    open val isEnabled: Boolean
        get() {
            return true
        }

    open val isModal: Boolean
        get() {
            return false
        }

    /**
     * Takes effect only if called before onCreateView, where the value is passed to
     * setHasOptionsMenu.
     */
    fun setOptionsMenuEnabled(value: Boolean) {
        hasOptionsMenu = value
    }

    private fun isHostReady(): Boolean {
        val activity = requireActivity()
        if (activity is YoFragmentActivity) {
            return activity.isResourcesReady
        }
        if (activity is HostActivity) {
            return activity.isAsyncAccessReady
        }
        // Activities of any other type count as ready.
        return true
    }

    /**
     * Takes a back press; true when it was consumed.
     */
    open fun handleBack(): Boolean {
        return false
    }

    /**
     * Whether the activity may keep this fragment when it is restored from saved state.
     */
    open fun canRestore(): Boolean {
        return true
    }

    open fun onReady() {
    }

    abstract fun createView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?

    protected fun findActivityView(id: Int): View? {
        return requireActivity().findViewById(id)
    }

    protected fun finishWithResult(resultCode: Int, data: Intent?) {
        val activity = requireActivity()
        activity.setResult(resultCode, data)
        activity.finish()
    }

    protected fun getActivityIntent(): Intent {
        return requireActivity().intent
    }

    protected fun refreshOptionsMenu() {
        val activity = requireActivity()
        activity.invalidateOptionsMenu()
    }

    protected fun setActivityTitle(title: String?) {
        val activity = requireActivity()
        activity.title = title
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (debugLogging) {
            Logger.log(logTag, "onAttach")
        }
        attachEvent.dispatch(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (debugLogging) {
            Logger.log(logTag, "onCreate")
        }
        isReady = isHostReady()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (debugLogging) {
            Logger.logFormat(logTag, "onCreateView: myIsReady=%b", isReady)
        }
        return if (isReady) {
            setHasOptionsMenu(hasOptionsMenu)
            createView(inflater, container, savedInstanceState)
        } else null
    }

    override fun onDestroy() {
        if (debugLogging) {
            Logger.logFormat(logTag, "onDestroy: myIsReady=%b", isReady)
        }
        // onReady is called from here, and only when the host was ready at onCreate.
        if (isReady) {
            onReady()
        }
        // Attach listeners are dropped here, while detach listeners are kept until onDetach, which
        // runs after onDestroy.
        attachEvent.removeAll()
        super.onDestroy()
    }

    override fun onDetach() {
        detachEvent.dispatch(this)
        detachEvent.removeAll()
        super.onDetach()
    }

    override fun onPause() {
        if (debugLogging) {
            Logger.log(logTag, "onPause")
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        if (debugLogging) {
            Logger.log(logTag, "onResume")
        }
    }

    override fun onStart() {
        super.onStart()
        if (debugLogging) {
            Logger.log(logTag, "onStart")
        }
    }

    override fun onStop() {
        if (debugLogging) {
            Logger.log(logTag, "onStop")
        }
        super.onStop()
    }

    /**
     * A view of this fragment's view; only once the view is created.
     */
    fun <T : View> findViewById(id: Int): T = requireView().findViewById(id)
}
