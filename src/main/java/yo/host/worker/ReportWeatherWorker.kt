/*
 * Sends a weather report from a WorkManager job whose input data is a serialized
 * WeatherReportData. After the host model loads, a report older than its holdFor window is
 * cancelled unsent. Otherwise sendReport filters and formats the input values into strings, adds
 * the server params and client id, and hands them to WeatherReportSender. The completer is set
 * from the sender's result, or to retry while EnableFlag is on. A listener on the returned future
 * cancels the in-flight send handle when the future is cancelled. enqueueReport and cancelReports
 * both use the unique name "SendWeatherWorker", so at most one report job exists at a time.
 */
package yo.host.worker

import app.download.EnableFlag
import android.content.Context
import android.widget.Toast
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.google.common.util.concurrent.ListenableFuture
import fi.WeatherReportSender
import build.BuildFlags
import time.TimeUtils
import app.log.Logger
import core.DebugFlags
import core.HostTask
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.server.YoServer
import app.host3.Host
import java.util.concurrent.TimeUnit

class ReportWeatherWorker(context: Context, parameters: WorkerParameters) : ListenableWorker(context, parameters) {

    /**
     * Handle of the send in progress, set by sendReport and cancelled and cleared by the future
     * listener when WorkManager cancels the job.
     */
    private var request: WeatherReportSender.Handle? = null
    /**
     * Assigned inside the outer model-load callback, before sendReport can run and read it.
     */
    private lateinit var myCompleter: CallbackToFutureAdapter.Completer<Result>

    override fun startWork(): ListenableFuture<Result> {
        Logger.logWithTag("ReportWeatherWorker", "startWork:")
        val future = CallbackToFutureAdapter.getFuture { completer ->
            Host.loadModel(
                HostTask {
                    myCompleter = completer
                    Host.loadModel(HostTask {
                        val reportData = WeatherReportData.fromData(inputData)
                        // Age in milliseconds: a report stamped 10000 ms ago with holdFor 5000
                        // gives dt 10000 > 5000, so it is cancelled, while an age equal to holdFor
                        // still sends.
                        val dt = TimeUtils.now() - reportData.time
                        if (dt > reportData.holdFor) {
                            Logger.logWithTag("ReportWeatherWorker", "skipping work because data is too old - " + dt + " ms")
                            completer.setCancelled()
                            return@HostTask
                        }
                        sendReport(inputData)
                    })
                }
            )
        }
        // The listener runs on WorkerDispatchers.executor once the future completes, including
        // after a cancel by WorkManager.
        future.addListener({
            if (future.isCancelled && request != null) {
                request!!.cancel()
                request = null
            }
            if (future.isDone) {
                Logger.logWithTag("ReportWeatherWorker", "done")
            }
        }, WorkerDispatchers.executor)
        return future
    }

    private fun sendReport(data: Data) {
        Logger.logWithTag("ReportWeatherWorker", "send: gmt=" + TimeUtils.formatUtc(WeatherReportData.fromData(data).time))
        // Null and NaN values are dropped so they never reach formatParam or the request.
        val map: MutableMap<String, Any?> = data.keyValueMap.filterValues { value ->
            (value != null) && !(value is Float && value.isNaN()) && !(value is Double && value.isNaN())
        }.toMutableMap()
        // holdFor only drives the age check and is not sent.
        map.remove("holdFor")

        val map2 = map.mapValues { entry ->
            formatParam(entry.key, entry.value)
        }

        // add server params
        val params = map2.toMutableMap()
        // Server params overwrite input keys with the same name, and a missing value is sent as
        // the literal text "null".
        YoServer.params.keys().forEach { name ->
            var value: String? = YoServer.params.get(name)
            if (value == null) {
                value = "null"
            }
            params[name] = value
        }
        // The client id is set last, so it overrides any input key named cid.
        params["cid"] = YoServer.clientId
        // While the flag is on, nothing is sent and the job asks to retry, which WorkManager
        // reschedules with the exponential backoff from enqueueReport.
        if (EnableFlag.isEnabled()) {
            Logger.logWithTag("ReportWeatherWorker", "send: InternetAccessLock")
            myCompleter.set(Result.retry())
            return
        }
        val sender = WeatherReportSender()
        sender.setOnResult { success ->
            if (DebugFlags.showToast) {
                val s = "User weather send success=$success"
                Toast.makeText(applicationContext, s, Toast.LENGTH_LONG).show()
            }
            // A failed send is reported as failure, so WorkManager does not retry it.
            val r = if (success) Result.success() else Result.failure()
            myCompleter.set(r)
        }
        request = sender.send(params)
    }

    /**
     * Keys lat, lon and utc_observed are matched by name and cast, so a value of another type
     * there throws; other keys are formatted by type, and an unlisted type such as Boolean throws
     * IllegalArgumentException.
     */
    private fun formatParam(p: String, v: Any?): String {
        var formatted = ""
        if (p == "lat") {
            formatted = LocationManager.formatLatitudeOrNull(v as Double) ?: ""
        } else if (p == "lon") {
            formatted = LocationManager.formatLongitudeOrNull(v as Double) ?: ""
        } else if (p == "utc_observed") {
            // The UTC text gets a trailing "Z" suffix.
            formatted = TimeUtils.formatUtc(v as Long) + "Z"
        } else when(v) {
            is Float -> formatted = v.toString()
            is Double -> formatted = LocationManager.formatEarthCoordinateOrNull(v) ?: ""
            is Int -> formatted = v.toInt().toString()
            is String -> formatted = v
            else -> throw IllegalArgumentException("Unexpected parameter $p")
        }
        return formatted
    }

    companion object {
        fun cancelReports(context: Context) {
            Logger.logWithTag("ReportWeatherWorker", "cancel")
            val workManager = WorkManager.getInstance(context)
            // Uses the same unique name as enqueueReport, so it cancels the pending or running
            // report.
            workManager.cancelUniqueWork("SendWeatherWorker")
        }

        fun enqueueReport(context: Context, data: WeatherReportData) {
            Logger.logWithTag("ReportWeatherWorker", "enqueue")
            val instance = WorkManager.getInstance(context)
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED).build()
            val inputData = data.toData()
            // set a break point her if need
            val request = OneTimeWorkRequest.Builder(ReportWeatherWorker::class.java)
                .setInitialDelay(1L, TimeUnit.SECONDS)
                .setConstraints(constraints)
                .setInputData(inputData)
                .setBackoffCriteria(
                    BackoffPolicy.EXPONENTIAL, 5L,
                    TimeUnit.MINUTES
                ).build()
            if (BuildFlags.enabled) {
                // REPLACE cancels any earlier report still pending or running, whose send handle
                // is then cancelled by its future listener.
                instance.enqueueUniqueWork("SendWeatherWorker", ExistingWorkPolicy.REPLACE, request)
            }
        }
    }
}
