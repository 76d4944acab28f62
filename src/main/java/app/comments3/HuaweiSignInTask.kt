/*
 * Signs in a commenter through three chained requests: fetch a commenter token, send that token
 * with `huaweiIdToken` to a callback URL, then post the token to fetch the commenter profile. Each
 * request is started from the finish handler of the one before, so the order is fixed and later
 * steps read the `commenterToken` set by the first. A missing token, a non-JSON reply or an error
 * reply ends the task through `errorFinish` with a message. The results are left in
 * `commenterToken` and `commenter`.
 */
package app.comments3

import app.api.request.ApiResult
import app.api.request.Commenter
import app.api.request.CommenterInfoRequest
import app.api.request.CommenterInfoResponse
import app.api.request.CommenterTokenResponse
import app.comment.ApiConfig
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.RsError
import rs.lib.mp.json.JsonDownloadTask
import rs.lib.mp.json.JsonUploadTask
import rs.lib.mp.task.Task3
import core.Log

class HuaweiSignInTask(
    private val huaweiIdToken: String,
) : Task3() {
    /**
     * Assigned only after the token response parses; it is lateinit, so reading it earlier throws.
     */
    lateinit var commenterToken: String
    /**
     * Assigned only by the last step, once the profile response has both the flag and the profile.
     */
    lateinit var commenter: Commenter

    override fun doInit() {
        super.doInit()
        // Only the first request is launched here; each later one is launched from the previous
        // handler.
        downloadCommenterToken()
    }

    private fun downloadCommenterToken() {
        Log.i("SignInWithHuaweiToken", "downloadCommenterToken: ...")
        val task = JsonDownloadTask(
            url = ApiConfig.tokenUrl(),
        )
        task.headers = ApiConfig.headers()
        task.onFinishSignal.add {
            handleCommenterTokenResult(task)
        }
        task.start()
        add(task, false, "successive")
    }

    private fun handleCommenterTokenResult(task: JsonDownloadTask) {
        val success = task.isSuccess
        Log.i("SignInWithHuaweiToken", "handleDownloadCommenterTokenResult: ${success}")
        // When the download did not succeed, the handler returns without calling `errorFinish` and
        // without starting the next step.
        if (!success) return
        val responseJson = task.json
        // A reply that parsed to something other than a JSON object, such as an array, ends the
        // task here.
        if (responseJson !is JsonObject) {
            errorFinish(RsError("error", "Error getting token"))
            return
        }
        val response = CommenterTokenResponse.fromJson(responseJson)
        if (response.token == null) {
            errorFinish(RsError("error", "No token in response"))
            return
        }
        // The null case was handled just above, so `checkNotNull` only turns the nullable field
        // into the non-null String the lateinit property needs.
        commenterToken = checkNotNull(response.token)
        sendHuaweiCallback()
    }

    private fun sendHuaweiCallback() {
        Log.i("SignInWithHuaweiToken", "sendHuaweiCallback: ...")
        // Both tokens go into the URL itself; this request sends no body.
        val url = ApiConfig.callbackUrl(commenterToken, huaweiIdToken)
        val task = JsonDownloadTask(
            url = url,
        )
        task.start()
        task.onFinishSignal.add { event ->
            handleCallbackResult(task)
        }
        add(task, false, "successive")
    }

    private fun handleCallbackResult(task: JsonDownloadTask) {
        val success = task.isSuccess
        Log.i("SignInWithHuaweiToken", "handleSendHuaweiCallbackResult: ${success}")
        if (!success) return
        val json = task.jsonObject
        if (json == null) {
            errorFinish(RsError("error", "Not json response"))
            return
        }
        val apiResult = ApiResult.fromJson(json)
        if (!apiResult.isSuccess) {
            // The server's own error text is used when present, otherwise the generic "Error
            // response".
            errorFinish(RsError("error", apiResult.error ?: "Error response"))
            return
        }
        downloadCommenterInfo()
    }

    private fun downloadCommenterInfo() {
        Log.i("SignInWithHuaweiToken", "downloadCommenterInfo: ...")
        // The token travels in the JSON body of an upload, not in the URL as in the callback step.
        val requestJson = CommenterInfoRequest(commenterToken).toJson()
        val task = JsonUploadTask(
            url = ApiConfig.infoUrl(),
            json = requestJson,
        )
        task.onFinishSignal.add { event ->
            handleCommenterInfoResult(task)
        }
        task.setHeaders(ApiConfig.headers())
        add(task)
    }

    private fun handleCommenterInfoResult(task: JsonUploadTask) {
        val success = task.isSuccess
        Log.i("SignInWithHuaweiToken", "handleDownloadCommenterInfoResult: ${success}")
        if (!success) return

        val responseJson = task.result
        // A null result and a non-object result both end with the same "Error getting profile"
        // message.
        if (responseJson == null || responseJson !is JsonObject) {
            errorFinish(RsError("error", "Error getting profile"))
            return
        }

        val response = CommenterInfoResponse.fromJson(responseJson)
        // Both the `hasProfile` flag and a non-null `profile` are required; either one alone is
        // rejected.
        if (!response.hasProfile || response.profile == null) {
            errorFinish(RsError("error", "Profile missing in response"))
            return
        }

        // No further request follows, so the profile stored here is the final result of the chain.
        commenter = checkNotNull(response.profile)
    }

}
