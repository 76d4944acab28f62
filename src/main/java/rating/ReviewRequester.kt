package rating

import android.app.Activity
import callback.Callback2

/**
 * Asks the store to show its review dialog; [onError] runs when it cannot.
 */
interface ReviewRequester {
    fun requestReview(activity: Activity, onError: Callback2)
}
