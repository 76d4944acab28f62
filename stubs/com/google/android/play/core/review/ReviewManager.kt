// Stand-in for Play Core's in-app review: without the Play Store no review flow is available.
package com.google.android.play.core.review

import android.app.Activity
import com.google.android.gms.tasks.Task

/**
 * Every review-flow request fails, so callers take their error path.
 */
class ReviewManager internal constructor() {
    fun requestReviewFlow(): Task<ReviewInfo> =
        Task.forException(IllegalStateException("In-app review is not available"))

    fun launchReviewFlow(activity: Activity, reviewInfo: ReviewInfo): Task<Void> = Task.forResult(null)
}
