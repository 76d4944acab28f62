/*
 * Requests a Google Play in-app review flow and shows it over the given activity. requestReview
 * fetches the ReviewInfo asynchronously. launchFlow then either calls onError if that request
 * failed or launches the flow, whose completion is only logged.
 */
package app.review

import android.app.Activity
import callback.Callback2
import com.google.android.gms.tasks.Task
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import core.AppHolder
import core.Log
import rating.ReviewRequester

class InAppReview: ReviewRequester {
    private fun launchFlow(request: Task<*>, onError: Callback2, manager: ReviewManager, activity: Activity, completed: Task<*>) {
        Log.i("reviewFlow success=${request.isSuccessful}")
        if (!request.isSuccessful) {
            onError()
        } else {
            // We got the ReviewInfo object
            val reviewInfo = request.result as ReviewInfo
            // The flow runs on the activity passed to requestReview, even though the manager was
            // built from the application context.
            val flow = manager.launchReviewFlow(activity, reviewInfo)
            flow.addOnCompleteListener {
                logFlowComplete(it)
            }
        }
    }

    private fun logFlowComplete(completed: Task<*>) {
        Log.i("AppReview flow complete")
    }

    override fun requestReview(activity: Activity, onError: Callback2) {
        val manager = ReviewManagerFactory.create(AppHolder.app.context())
        val request = manager.requestReviewFlow()
        request.addOnCompleteListener {
            launchFlow(request, onError, manager, activity, it)
        }
    }
}
