/*
 * Routes activity results to whoever asked for them. A listener registered for a request code with
 * registerListener gets first claim on a result. Otherwise, a result carrying the controller's own
 * request code goes to resultEvent, which is emptied right after each dispatch. The start methods
 * launch an intent from a fragment or an activity. If no app can handle the intent, they log the
 * exception and show a short toast instead of crashing.
 */
package app.host

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.util.SparseArray
import android.widget.Toast
import androidx.fragment.app.Fragment
import app.log.Logger
import rs.lib.mp.event.MotionSignal
import rs.lib.mp.event.ObjectEventListener

class ActivityResultController {

    /**
     * One delivered result; succeeded is true only when resultCode equals Activity.RESULT_OK, so
     * RESULT_CANCELED or any custom code gives false.
     */
    class ActivityResult {
        @JvmField
        var succeeded = false
        @JvmField
        var data: Intent? = null
        @JvmField
        var requestCode = 0
        @JvmField
        var resultCode = 0
        @JvmField
        var extras = arrayOf<Any?>()
    }

    /**
     * Subscribers hear at most one result: dispatchResult calls removeAll after dispatching, so a
     * caller must subscribe again before each launch with the controller's own code.
     */
    @JvmField
    var resultEvent = MotionSignal<ActivityResult>()

    /**
     * The code used by startForResultFromActivity and startFromFragment; it is 50 unless the
     * constructor taking a code is used.
     */
    private var requestCode = 50
    /**
     * Keyed by request code; registering a second listener for the same code replaces the first.
     * Entries are not removed after delivery, only by reset.
     */
    private val listeners: SparseArray<ObjectEventListener<ActivityResult>>

    private fun dispatchResult(requestCode: Int, resultCode: Int, data: Intent?, extras: Array<Any?>) {
        val res = createResult(requestCode, resultCode, data, extras)
        resultEvent.dispatch(res)
        resultEvent.removeAll()
    }

    constructor(requestCode: Int) {
        listeners = SparseArray()
        this.requestCode = requestCode
    }

    constructor() {
        listeners = SparseArray()
    }

    fun reset() {
        resultEvent.removeAll()
        listeners.clear()
    }

    /**
     * @param extras optional extras to be attached to the result
     */
    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?, extras: Array<Any?>? = null): Boolean {
        Logger.logFormat("ActivityResultController", "onActivityResult: code=%d, result=%d, data=%s", requestCode, resultCode, data)
        val resultExtras = extras ?: arrayOf()
        // A registered listener wins even over the controller's own code: with a listener on 50
        // and requestCode 50, resultEvent is not dispatched.
        if (listeners[requestCode] != null) {
            listeners[requestCode].onEvent(createResult(requestCode, resultCode, data, resultExtras))
            return true
        }

        if (requestCode == this.requestCode) {
            dispatchResult(requestCode, resultCode, data, resultExtras)
            return true
        }

        // False tells the caller that neither a listener nor the own code matched, so it can
        // handle the result some other way.
        return false
    }

    fun registerListener(requestCode: Int, listener: ObjectEventListener<ActivityResult>) {
        listeners.put(requestCode, listener)
    }

    fun startForResultFromFragment(requestCode: Int, fragment: Fragment, intent: Intent) {
        Logger.logFormat("ActivityResultController", "start: code=%d, %s", requestCode, intent)
        try {
            fragment.startActivityForResult(intent, requestCode)
        } catch (e: ActivityNotFoundException) {
            Logger.logException(e)
            val warning = "No activity or application found to handle" + if (intent.action != null) ": ${intent.action}" else " the intent"
            Toast.makeText(fragment.activity, warning, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Always uses the controller's own request code, so the result can only reach resultEvent or a
     * listener registered for that code.
     */
    fun startForResultFromActivity(activity: Activity, intent: Intent) {
        Logger.logFormat("ActivityResultController", "start: code=%d, %s", requestCode, intent)
        try {
            activity.startActivityForResult(intent, requestCode)
        } catch (e: ActivityNotFoundException) {
            Logger.logException(e)
            Toast.makeText(activity, "No activity or application found to handle" + if (intent.action != null) ": ${intent.action}" else " the intent", Toast.LENGTH_SHORT).show()
        }
    }

    fun startFromFragment(fragment: Fragment, intent: Intent) {
        startForResultFromFragment(requestCode, fragment, intent)
    }

    companion object ResultFactory {

        private fun createResult(requestCode: Int, resultCode: Int, data: Intent?, extras: Array<Any?>): ActivityResult {
            val result = ActivityResult()
            result.requestCode = requestCode
            result.data = data
            result.succeeded = resultCode == Activity.RESULT_OK
            result.extras = extras
            result.resultCode = resultCode
            return result
        }
    }
}
