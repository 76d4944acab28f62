/*
 * Holds one server report on a remote inference job: the estimated wait, the ids, an optional
 * error code and an optional status string such as "failed".
 */
package yo.lib.mp.model.server.ml

import kotlinx.serialization.json.JsonElement
import rs.lib.mp.json.JsonHelper

class SkyMaskInferenceTaskStatus(
    val processingTime: Long,
    val taskParams: InferenceTaskParams,
    val errorCode: String?,
    val status: String?,
    )  {

    override fun toString(): String {
        return "time=$processingTime, " +
                "$taskParams, " +
                "e=$errorCode, " +
                "s=$status"
    }
    companion object {

        const val ERROR_SKY_NOT_FOUND = "sky_not_found"

        fun parseJson(json: JsonElement): SkyMaskInferenceTaskStatus? {

            // If the estimate is missing, 1000 ms is used, and that value sets the next wait.
            val time = JsonHelper.getLong(json, "estimated_processing_time_in_milliseconds", 1000)
            // Without a file_id the JSON is not treated as a status, and callers handle the null
            // as a parse error.
            val fileId = JsonHelper.getString(json, "file_id") ?: return null
            val taskId = JsonHelper.getLong(json, "task_id", -1)
            // -1 is the default for a missing task_id, so an actual id of -1 is rejected too.
            if (taskId == -1L) {
                return null
            }

            val status = JsonHelper.getString(json, "status")

            return SkyMaskInferenceTaskStatus(
                processingTime = time,
                taskParams = InferenceTaskParams(
                    fileId = fileId,
                    taskId = taskId
                ),
                errorCode = JsonHelper.getString(json, "error_code"),
                status = status,
            )
        }
    }
}
