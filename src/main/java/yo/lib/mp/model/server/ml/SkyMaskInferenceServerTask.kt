/*
 * Runs a sky mask inference on the server, either by uploading photo bytes or, when given existing
 * task params, by going straight to downloading the mask. An upload response is either a mask
 * image, which ends the work, or a JSON status that starts a delay task followed by a mask
 * download. A download can in turn return another status, which repeats the wait-then-download
 * cycle until a mask arrives, the server reports failure or the retry limit is hit.
 * inferenceTaskStatus carries the task and file ids between these steps, and doFinish sends a done
 * request when the upload supplied both remote ids.
 */
package yo.lib.mp.model.server.ml

import app.services.AnalyticsFacade
import app.download.BinaryDownloadTask
import app.download.ByteProcessor
import app.download.TaskFactory
import app.download.UploadTask
import i18n.Localizer
import core.Log
import core.Platform
import rs.lib.mp.RsError
import rs.lib.mp.event.Event
import rs.lib.mp.json.JsonHelper
import rs.lib.mp.task.Task3
import rs.lib.mp.task.DebugDelayTask
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import math.MathUtils
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.server.YoServer

/**
 * Runs remote sky mask inference. It can upload a photo for detection or download an existing mask.
 */
class SkyMaskInferenceServerTask() : Task3() {

    /**
     * Exactly one of photoBytes and taskParams is set by the secondary constructors, and doInit
     * picks the upload or download path by which is non-null.
     */
    private var photoBytes: ByteArray? = null
    private var taskParams: InferenceTaskParams? = null
    private var waitTask: Task2? = null

    /**
     * Filled from the upload response headers only, so a run started from task params never sends
     * the done request in doFinish.
     */
    var remoteTaskId: String? = null
    var remoteFileId: String? = null
    private var downloadTask: BinaryDownloadTask? = null

    /**
     * Latest inference task status received from the server.
     */
    var inferenceTaskStatus: SkyMaskInferenceTaskStatus? = null
        private set

    /**
     * Holds the mask once an image response arrives, from either the upload or a later download.
     */
    var maskByteArray: ByteArray? = null
        private set

    /**
     * Counts JSON status replies to mask downloads; handleTaskStatus gives up once it exceeds 5,
     * so the sixth status reply ends in an error.
     */
    private var maskDownloadWaitResponseCount = 0
    private var taskStarTime = 0L

    /** For testing purposes. */
    private var testDelayOneTime = false
    /**
     * While non-zero, each mask download is error-finished right after being added, and the
     * counter drops by one.
     */
    private var testMaskDownloadErrorCounter = 0

    constructor(
        photoBytes: ByteArray,

        ) : this() {
        this.photoBytes = photoBytes
        taskParams = null
        name = "SkyMaskInferenceServerTask"
    }

    constructor(
        taskParams: InferenceTaskParams,
    ) : this() {
        photoBytes = null
        this.taskParams = taskParams
    }

    override fun doInit() {
        taskStarTime = Platform.millis()
        if (photoBytes != null) {
            submitUploadPhotoTask()
        } else {
            if (taskParams != null) {
                // The status is seeded with processingTime 1 and no status string so that
                // submitDownloadMaskTask can read the task params from it.
                inferenceTaskStatus = SkyMaskInferenceTaskStatus(
                    taskParams = checkNotNull(taskParams),
                    processingTime = 1,
                    status = null,
                    errorCode = null
                )
                submitDownloadMaskTask()
            } else {
                throw Error("Not implemented")
            }
        }
    }

    /**
     * Uploads photo to server.
     * Uploaded photo may be good enough to process immediately.
     * Otherwise, it starts an inference task on server. It returns task id and file id.
     */
    private fun submitUploadPhotoTask() {
        Log.debug("SkyMaskInferenceServerTask", "submitUploadPhotoTask:")
        AnalyticsFacade.logEvent("server_sky_inference_upload", null)
        var url = "${YoServer.mlUrlScheme}ml.${YoModel.rootDomain}/q_sky_mask?cid=${YoServer.clientId}"

        // The extra queued=1 query flag is added only when the test flag is on.
        if (testDelayOneTime) {
            url += "&queued=1"
        }

        val task = TaskFactory.createFileListTask(url)
        task.userCanRetryAfterError = true
        val files = task.files
        files["k_blur"] = "1"
        files["s_blur"] = "1"
        files["file"] = UploadTask.FilePart("photo.jpg", "image/jpeg", checkNotNull(photoBytes))

        fun onUploadError(e: Event) {
            Log.log("UploadError, error...\n" + task.error)
        }

        task.onErrorSignal.add(::onUploadError)

        task.onFinishCallbackFun = callback@{
            InferenceAnalytics.logInferenceExecutionTime("photo upload", Platform.millis() - task.startMs)
            task.onErrorSignal.remove(::onUploadError)

            if (task.isCancelled) {
                return@callback
            }

            // The ids are read before the data check, so a failed upload that still returned these
            // headers will trigger the done request in doFinish.
            remoteTaskId = task.responseHeaders?.get(KEY_HEADER_TASK_ID)
            remoteFileId = task.responseHeaders?.get(KEY_HEADER_FILE_ID)
            val data = task.data
            if (data == null) {
                checkNotNull(task.error)
                onUploadPhotoError(task)
                return@callback
            }

            val contentType = task.responseContentType
            // An image body is the finished mask. The processing-time header is parsed as a double
            // and truncated, so "1234.7" is logged as 1234 ms.
            if (contentType?.contains("image") == true) {
                InferenceAnalytics.logInferenceExecutionTime("mask download", Platform.millis() - task.startMs)
                val time = task.responseHeaders?.get("X-Task-Processing-Time")
                if (time != null) {
                    val value = time.toDoubleOrNull()
                    if (value != null) {
                        InferenceAnalytics.logInferenceExecutionTime("inference", value.toLong())
                    }
                }
                val result = DownloadMaskResult()
                result.maskBytes = data
                handleUploadPhotoResult(result)
                return@callback
            }
            // A JSON body is a task status. It leads to a wait and a later download unless its
            // status is "failed".
            if (contentType?.contains("json") == true) {
                val parseResult = JsonHelper.parseElement(data.decodeToString())

                val status = SkyMaskInferenceTaskStatus.parseJson(parseResult)
                if (status == null) {
                    InferenceAnalytics.logServerInferenceError("photoUploadJsonParse")
                    errorFinish(RsError("error", Localizer.translate("Error")))
                    return@callback
                }
                val result = DownloadMaskResult()
                result.taskStatus = status
                handleUploadPhotoResult(result)
                return@callback
            }
            // Any other content type, or a missing one, throws from inside the finish callback.
            throw IllegalStateException("Unexpected response type=${contentType}")

        }

        add(task)

    }

    /**
     * Downloads mask from server.
     * This task is started in case photo upload and processing took long time.
     * It may also return the updated status of the task.
     */
    private fun submitDownloadMaskTask() {
        Log.debug("SkyMaskInferenceServerTask", "submitDownloadMaskTask")
        // The ids always come from inferenceTaskStatus, so it must be set first, either by the
        // doInit seed or by a status handler.
        val taskParams: InferenceTaskParams = checkNotNull(inferenceTaskStatus?.taskParams)
        var url = "${YoServer.mlUrlScheme}ml.${YoModel.rootDomain}/q_sky_mask"

        // For example, taskId 42 and fileId "abc" give .../q_sky_mask/42/abc.
        url += "/${taskParams.taskId}/${taskParams.fileId}"

        val task = TaskFactory.createBytesDownload(url)
        task.userCanRetryAfterError = true
        // The processor parses the response body into processor.result, and the finish callback
        // reads that result afterwards.
        val processor = MaskDownloadProcessor(task)
        task.data = processor

        fun onDownloadError(e: Event) {
            InferenceAnalytics.logServerInferenceError("downloadMask")
        }

        task.onErrorSignal.add(::onDownloadError)
        task.onFinishCallbackFun = {
            task.onErrorSignal.remove(::onDownloadError)
            if (task.isSuccess) {
                handleDownloadMaskResult(processor.result)
            }
        }
        downloadTask = task
        add(task)

        if (testMaskDownloadErrorCounter != 0) {
            Log.log("Test finish download task with error")
            testMaskDownloadErrorCounter--
            task.errorFinish(RsError("error", "Test error"))
        }

    }

    /**
     * A null result means the processor could not parse a JSON body into a status.
     */
    private fun handleDownloadMaskResult(result: DownloadMaskResult?) {
        Log.debug("SkyMaskInferenceServerTask", "handleDownloadMaskResult: $result")
        if (result == null) {
            // something went wrong
            errorFinishThreadSafe(RsError(ID_MASK_DOWNLOAD_ERROR, null, null))
            return
        }
        // if we downloaded status instead of mask, then we need to retry
        val taskStatus = result.taskStatus
        // A status instead of a mask means the server is still working, so this bumps the retry
        // count and schedules another wait.
        if (taskStatus != null) {
            maskDownloadWaitResponseCount++
            handleTaskStatus(taskStatus)
            return
        }
        val maskBytes = result.maskBytes
        if (maskBytes!= null) {
            maskByteArray = maskBytes
            AnalyticsFacade.logEvent("server_sky_inference_success", null)
            return
        }
        errorFinishThreadSafe(RsError(ID_MASK_DOWNLOAD_ERROR, null, null))
    }

    private fun handleUploadPhotoResult(result: DownloadMaskResult) {
        Log.debug("SkyMaskInferenceServerTask", "handleUploadPhotoResult: $result")
        val maskBytes = result.maskBytes
        if (maskBytes != null) {
            maskByteArray = maskBytes
            AnalyticsFacade.logEvent("server_sky_inference_success", null)
            return
        }

        // Cancellation is checked only after the mask case, so a mask that arrives late is still
        // stored.
        if (isCancelled) return

        // A result with neither a mask nor a status returns here without finishing the task in
        // error.
        val taskStatus = result.taskStatus ?: return

        this.inferenceTaskStatus = taskStatus

        if (taskStatus.status == "failed") {
            errorFinishThreadSafe(RsError(ID_INFERENCE_ERROR, taskStatus.errorCode, null))
            return
        }

        InferenceAnalytics.logServerInferenceWaitTimeInMillis(taskStatus.processingTime)

        submitWaitTask(taskStatus.processingTime)
    }

    private fun onUploadPhotoError(task: UploadTask) {
        val err = checkNotNull(task.error)
        Log.debug("SkyMaskInferenceServerTask", "onUploadPhotoError(), error...\n$err")
        errorFinishThreadSafe(err)
    }

    /**
     * Waits for estimated time to finish sky mask inference on server side.
     */
    private fun submitWaitTask(processingTime: Long) {
        Log.debug("SkyMaskInferenceServerTask", "submitWaitTask: $processingTime (${processingTime / 1000} sec)")
        InferenceAnalytics.logInferenceExecutionTime("wait", processingTime)
        // The server's estimate is bounded through MathUtils.limit against 60 000 ms before the
        // delay starts.
        val task: Task2 = DebugDelayTask(MathUtils.limit(processingTime, 60_000))
        task.onFinishSignal.add { onWaitTaskFinish() }
        waitTask = task
        add(task)
    }

    private fun onWaitTaskFinish() {
        Log.debug("SkyMaskInferenceServerTask", "onWaitTaskFinish")
        // After a cancellation the wait ends without starting another download.
        if (isCancelled) return
        submitDownloadMaskTask()
    }

    /**
     * This runs on every finish, whether success, error or cancel. The done request is started on
     * its own and is not added as a child, so this task does not wait for it.
     */
    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        val total = Platform.millis() - taskStarTime
        InferenceAnalytics.logInferenceExecutionTime("total", total)
        // mark job as done
        if (remoteTaskId != null && remoteFileId != null) {
            createDoneTask().start()
        }
    }

    private fun handleTaskStatus(taskStatus: SkyMaskInferenceTaskStatus) {
        // Thread is checked because errorFinish is called directly here, while other paths use
        // errorFinishThreadSafe.
        Platform.threadController().checkThread()
        val requestCount = maskDownloadWaitResponseCount
        Log.debug("SkyMaskInferenceServerTask", "handleTaskStatus: status=$taskStatus, requestCount=$requestCount")
        if (taskStatus.status == "failed") {
            errorFinish(RsError(ID_INFERENCE_ERROR, taskStatus.errorCode, null))
            return
        }
        // The count was already incremented by the caller, so this fires on the sixth status
        // response.
        if (maskDownloadWaitResponseCount > 5) {
            // do not start more than 5 tasks downloading sky mask
            InferenceAnalytics.logServerInferenceError("coupons_" + 5)
            errorFinish(RsError(ID_MASK_DOWNLOAD_ERROR, null, null))
            return
        }

        this.inferenceTaskStatus = taskStatus
        InferenceAnalytics.logServerInferenceWaitTimeInMillis(taskStatus.processingTime)

        submitWaitTask(taskStatus.processingTime)
    }

    private fun createDoneTask(): Task2 {
        val taskId = remoteTaskId
        val fileId = remoteFileId
        // Uses the ids saved from the upload headers, for example
        // .../q_sky_mask/42/abc/done?cid=....
        val url = "${YoServer.mlUrlScheme}ml.${YoModel.rootDomain}/q_sky_mask/$taskId/$fileId/done?cid=${YoServer.clientId}"
        return TaskFactory.createTextTask(url, "")
    }

    /**
     * Sorts a download body by response content type into either mask bytes or a parsed task
     * status.
     */
    private class MaskDownloadProcessor(val task: BinaryDownloadTask) : ByteProcessor() {
        var result: DownloadMaskResult? = null


        override fun process(data: ByteArray) {

            val contentType = checkNotNull(task.responseContentType)
            val headers = checkNotNull(task.responseHeaders)
            val taskResult = DownloadMaskResult()
            if (contentType.contains("image")) {
                val time = headers["X-Task-Processing-Time"]
                if (time != null) {
                    time.toDoubleOrNull()?.let {
                        InferenceAnalytics.logInferenceExecutionTime("inference", it.toLong())
                    }
                }
                taskResult.maskBytes = data
                this.result = taskResult
                return
            }
            if (contentType.contains("json")) {
                val parseResult = JsonHelper.parseElement(data.decodeToString())
                val taskStatus = SkyMaskInferenceTaskStatus.parseJson(parseResult)
                // we may get here when server returns json when we do not expect it
                // or in case server is not responding. So let's porvide an error hint
                if (taskStatus == null) {
                    // Leaving result null makes handleDownloadMaskResult finish with
                    // ID_MASK_DOWNLOAD_ERROR.
                    InferenceAnalytics.logServerInferenceError("downloadMaskJsonParse")
                    return
                }
                taskResult.taskStatus = taskStatus
                this.result = taskResult
                return
            }
            // An unknown content type throws from inside the download's byte processing.
            throw IllegalStateException("Unexpected data type: " + contentType)
        }

    }
    companion object {
        const val ID_MASK_DOWNLOAD_ERROR = "maskDownloadError"
        const val ID_INFERENCE_ERROR = "inferenceError"
        const val KEY_HEADER_TASK_ID = "X-Task-ID"
        const val KEY_HEADER_FILE_ID = "X-File-ID"
    }
}
