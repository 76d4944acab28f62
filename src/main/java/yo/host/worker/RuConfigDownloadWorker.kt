/*
 * Downloads a JSON config in the background with WorkManager and stores its "root_domain" value in
 * GeneralSettings. downloadIfNeeded applies the fetch policy, a time throttle and a pending-work
 * check, then calls scheduleDownload, which enqueues one unique network-bound request. WorkManager
 * then calls startWork, which hands a completer to startDownload. startDownload picks the file
 * from the device language and the last home country, and onFetchFinished resolves the completer
 * from the task outcome. The task field is shared with onStopped so a running download can be
 * cancelled.
 */
package yo.host.worker

import android.content.Context
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.concurrent.futures.CallbackToFutureAdapter.Completer
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.ListenableWorker.Result
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.google.common.util.concurrent.ListenableFuture
import build.BuildFlags
import time.TimeUtils
import rs.lib.mp.json.JsonDownloadTask
import rs.lib.mp.json.JsonHelper
import rs.lib.mp.net.HttpError
import rs.lib.mp.task.TaskEvent
import core.AppHolder
import core.DebugFlags
import core.Log
import core.Platform
import i18n.Localizer
import yo.lib.mp.model.options.GeneralSettings
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.abs

class RuConfigDownloadWorker(context: Context, params: WorkerParameters) : ListenableWorker(context, params) {
    private var task: JsonDownloadTask? = null
    lateinit var completer: Completer<Result>

    override fun onStopped() {
        Log.i("DownloadGeoLocationInfoWorker.onStopped()")
        // Cancellation is posted to the Platform background runner instead of running on the
        // thread that calls onStopped.
        Platform.get().runOnBackground { cancelTask() }
    }

    override fun startWork(): ListenableFuture<Result> {
        // The returned future completes only when onFetchFinished calls set or setCancelled on
        // this completer.
        return CallbackToFutureAdapter.getFuture { completer -> startDownload(completer) }
    }

    private fun cancelTask() {
        task?.let {
            if (it.isRunning) {
                it.cancel()
            }
            task = null
        }
    }

    private fun startDownload(completer: Completer<Result>) {
        Log.i("RuConfigDownloadWorker.startWork()")
        this.completer = completer
        val language = Locale.getDefault().language
        val isRuLanguage = Localizer.toAppLanguage(language) == "ru"
        val isHomeRu = GeneralSettings.getLastHomeCountryCode() == "ru"
        // Both flags true selects "ru_config_ru_locale_ru_home.json". Only a "ru" home country
        // selects "ru_config_ru_home.json".
        val url = "https://config.weatherapp.example/" + when {
            isRuLanguage && isHomeRu -> "ru_config_ru_locale_ru_home.json"
            isRuLanguage -> "ru_config_ru_locale.json"
            isHomeRu -> "ru_config_ru_home.json"
            else -> "ru_config.json"
        }
        val task = JsonDownloadTask(url, false)
        this.task = task
        // The callback captures the local task, so it still checks the right task after cancelTask
        // has nulled the field.
        task.onFinishCallbackFun = { e -> onFetchFinished(task, completer, e) }
        Log.i("RuConfigDownloadWorker.onStartJob(), before task.start()")
        task.start()
    }

    private fun onFetchFinished(task: JsonDownloadTask, completer: Completer<Result>, e: TaskEvent) {
        // Cancellation is checked first so that a cancelled download is not reported as an error
        // and retried.
        if (task.isCancelled) {
            completer.setCancelled()
            return
        }

        task.error?.let {
            Log.i("RuConfigDownloadWorker, finish, error")
            // A 404 means no config exists, so the root domain is cleared and the work succeeds
            // without a retry.
            if (it is HttpError && it.statusCode == 404) {
                Log.i("File not found, rootDomain discarded to default")
                GeneralSettings.setServerRootDomain(null)
                completer.set(Result.success())
                return
            }
            // Other errors are tried again after the backoff.
            completer.set(Result.retry())
            return
        }

        Log.i("RuConfigDownloadWorker, finish, success")
        val rootDomain = JsonHelper.getString(task.jsonObject, "root_domain")
        if (rootDomain != null) {
            Log.i("ru_config detected domain: \"$rootDomain\"")
        }
        // A null rootDomain is stored as well, which clears the setting just as the 404 path does.
        GeneralSettings.setServerRootDomain(rootDomain)
        completer.set(Result.success())
    }

    companion object {
        fun scheduleDownload() {
            Log.i("RuConfigDownloadWorker.download(), scheduling...")
            val workManager = WorkManager.getInstance(AppHolder.context)
            val inputData = Data.Builder().build()
            val requestBuilder = OneTimeWorkRequest.Builder(RuConfigDownloadWorker::class.java)
                .setInputData(inputData)
                .addTag("ruConfig")
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 5000, TimeUnit.MILLISECONDS)
            val constraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
            requestBuilder.setConstraints(constraints)
            val request = requestBuilder.build()
            if (BuildFlags.enabled) {
                // REPLACE cancels any existing "download-ru-config" work and puts this request in
                // its place; nothing is enqueued when BuildFlags is disabled.
                workManager.enqueueUniqueWork("download-ru-config", ExistingWorkPolicy.REPLACE, request)
            }
        }

        fun isDownloadPending(): Boolean {
            val workManager = WorkManager.getInstance(AppHolder.context)
            // get() blocks the caller until WorkManager has answered the tag query.
            val workInfos = workManager.getWorkInfosByTag("ruConfig").get()
            return workInfos.any {
                it.state == WorkInfo.State.RUNNING || it.state == WorkInfo.State.ENQUEUED
            }
        }

        fun downloadIfNeeded() {
            val language = Locale.getDefault().language
            val isRuLanguage = Localizer.toAppLanguage(language) == "ru"
            val policy = GeneralSettings.getRuConfigFetchPolicy()
            // && binds tighter than ||, so this runs for policy "all", or for policy "ru_locale"
            // when the language maps to "ru".
            if (policy == "all" || policy == "ru_locale" && isRuLanguage) {
                // Minimal interval between downloads: one minute in debug, one hour otherwise
                val threshold = if (DebugFlags.enabled) 60000L else 3600000L
                // abs also skips when the stored time lies ahead of now. For example, with the
                // last download at T and now at T+30 min, the non-debug threshold of 3600000 ms
                // skips the call.
                if (abs(TimeUtils.currentGmtMillis() - GeneralSettings.getRuConfigLastDownloadGmt()) <= threshold || isDownloadPending()) {
                    return
                }
                // The timestamp is written before scheduling, so even a failed or unenqueued
                // download blocks new attempts for the threshold window.
                GeneralSettings.setRuConfigLastDownloadGmt(TimeUtils.currentGmtMillis())
                scheduleDownload()
            }
        }
    }
}
