/*
 * Signs a commenter in with a Google access token by chaining three requests as child tasks, each
 * started from the previous one's finish handler. It first fetches a commenter token. It then
 * sends that token together with the access token to a callback URL, and finally posts the token
 * to fetch the profile into commenter. A failed child stops the chain with no further action,
 * while a response missing its token or profile ends the task through errorFinish. Both fields are
 * lateinit, so reading either before its step has succeeded throws.
 */
package app.comments3

import app.api.request.Commenter
import app.api.request.CommenterInfoRequest
import app.api.request.CommenterInfoResponse
import app.api.request.CommenterTokenResponse
import app.comment.ApiConfig
import core.Log
import kotlinx.serialization.json.JsonObject
import app.download.TaskFactory
import app.download.TextDownloadTask
import rs.lib.mp.RsError
import rs.lib.mp.json.JsonDownloadTask
import rs.lib.mp.json.JsonUploadTask
import rs.lib.mp.task.Task3
import startup.AppInit

class SignWithGoogleTokenTask(private val accessToken: String) : Task3() {
    lateinit var commenterToken: String
    lateinit var commenter: Commenter

    private fun onSignInFinished(task: SignWithGoogleTokenTask) {
        Log.info("SignWithGoogleTokenTask", "onFinish: ${task.isSuccess}")
    }

    private fun downloadCommenterInfo() {
        Log.info("SignWithGoogleTokenTask", "downloadCommenterInfo: ...")
        val json = CommenterInfoRequest(commenterToken).toJson()
        val task = JsonUploadTask(ApiConfig.commenterInfoUrl(), json)
        task.onFinishSignal.once { onCommenterInfoDownloaded(this, task) }
        task.setHeaders(ApiConfig.headers())
        add(task)
    }

    private fun onCommenterInfoDownloaded(task: SignWithGoogleTokenTask, infoTask: JsonUploadTask) {
        task.handleCommenterInfo(infoTask)
    }

    private fun downloadCommenterToken() {
        Log.info("SignWithGoogleTokenTask", "downloadCommenterToken: ...")
        val task = JsonDownloadTask(ApiConfig.commenterTokenUrl())
        task.headers = ApiConfig.headers()
        task.onFinishSignal.once { onCommenterTokenDownloaded(this, task) }
        task.start()
        add(task, false, "successive")
    }

    private fun onCommenterTokenDownloaded(task: SignWithGoogleTokenTask, downloadTask: JsonDownloadTask) {
        task.handleCommenterTokenResult(downloadTask)
    }

    private fun handleCommenterInfo(infoTask: JsonUploadTask) {
        val success = infoTask.isSuccess
        Log.info("SignWithGoogleTokenTask", "handleDownloadCommenterInfoResult: $success")
        if (!success) return
        val result = infoTask.result
        if (result is JsonObject) {
            val infoResponse = CommenterInfoResponse.fromJson(result)
            // Both the flag and the profile itself must be present; if either is missing, the task
            // ends with an error.
            if (infoResponse.hasProfile && infoResponse.profile != null) {
                commenter = checkNotNull(infoResponse.profile)
            } else {
                errorFinish(RsError("error", "Profile missing in response"))
            }
        } else {
            errorFinish(RsError("error", "Error getting profile"))
        }
    }

    private fun handleCommenterTokenResult(downloadTask: JsonDownloadTask) {
        val success = downloadTask.isSuccess
        Log.info("SignWithGoogleTokenTask", "handleDownloadCommenterTokenResult: $success")
        if (!success) return
        val json = downloadTask.json
        if (json is JsonObject) {
            val response = CommenterTokenResponse.fromJson(json)
            // A null token ends the task with an error, and the early return keeps the later steps
            // from running.
            if (response.token == null) {
                errorFinish(RsError("error", "No token in response"))
                return
            }
            // The field must be set here, because downloadCommenterInfo reads it two steps later.
            commenterToken = checkNotNull(response.token)
            sendGoogleCallback(commenterToken, accessToken)
        } else {
            errorFinish(RsError("error", "Error getting token"))
        }
    }

    private fun handleGoogleCallbackResult(callbackTask: TextDownloadTask) {
        val success = callbackTask.isSuccess
        Log.info("SignWithGoogleTokenTask", "handleSendGoogleCallbackResult: $success")
        // Only a successful callback moves on to the profile request.
        if (!success) return
        downloadCommenterInfo()
    }

    private fun sendGoogleCallback(commenterToken: String, accessToken: String) {
        Log.info("SignWithGoogleTokenTask", "sendGoogleCallback: ...")
        val url = ApiConfig.googleCallbackUrl(commenterToken, accessToken)
        val task = TaskFactory.createStreamTask(url)
        task.start()
        task.onFinishSignal.once { onGoogleCallbackSent(this, task) }
        add(task, false, "successive")
    }

    private fun onGoogleCallbackSent(task: SignWithGoogleTokenTask, callbackTask: TextDownloadTask) {
        task.handleGoogleCallbackResult(callbackTask)
    }

    override fun doInit() {
        super.doInit()
        AppInit.ensureInitialized()
        downloadCommenterToken()
        // Logs the final outcome, whether the chain succeeded or failed.
        onFinishSignal.once { onSignInFinished(this) }
    }
}
