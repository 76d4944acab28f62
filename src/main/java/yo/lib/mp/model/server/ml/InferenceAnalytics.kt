/*
 * Sends the server sky inference events through AnalyticsFacade, each method one event with a
 * fixed name and parameter map.
 */
package yo.lib.mp.model.server.ml

import app.services.AnalyticsFacade

/**
 * Analytics events of server sky mask inference.
 */
object InferenceAnalytics {
    /**
     * stage is sent as given, with no checks here.
     */
    fun logInferenceExecutionTime(stage: String, ms: Long) {
        AnalyticsFacade.logEvent("server_sky_inference_time", mapOf("stage" to stage, "ms" to ms))
    }

    fun logServerInferenceError(id: String) {
        AnalyticsFacade.logEvent("server_sky_inference_error", mapOf("id" to id))
    }

    fun logServerInferenceWaitTimeInMillis(ms: Long) {
        AnalyticsFacade.logEvent("server_sky_inference_wait", mapOf("ms" to ms))
    }
}
