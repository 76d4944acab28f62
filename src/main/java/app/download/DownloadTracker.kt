/*
 * Logs each download attempt on the checked thread and dispatches it to events listeners. It keeps
 * a one-minute window of earlier records to throttle repeats. Each call prunes stale records from
 * the front of the window. For a non-skipped request, it then counts earlier non-skipped records
 * for the same normalized URL and throws when there are too many. The new record is appended only
 * after that check, so a call that throws never enters the window.
 */
package app.download

import app.services.CrashlyticsFacade
import util.NameHashes
import core.Log
import core.Platform
import rs.lib.mp.event.Event
import rs.lib.mp.event.MotionSignal
import time.TimeUtils

object DownloadTracker {

    @JvmStatic
    val events = MotionSignal<DownloadRecord>()

    class DownloadRecord(
        val url: String,
    ) : Event("download") {
        var time = 0L
        var skipped = false
        var error: Exception? = null
        var text: String? = null
    }

    private val recentRequests = ArrayList<DownloadRecord>()

    @JvmStatic
    fun recordDownload(inUrl: String, error: Exception?, text: String?, skipped: Boolean) {
        Platform.getThreadController().checkThread()

        val record = DownloadRecord(NameHashes.normalizeUrl(inUrl))
        val currentTime = TimeUtils.currentTimeMs()
        record.time = currentTime
        record.skipped = skipped
        record.text = text
        record.error = error

        events.dispatch(record)

        /* Remove old events */
        var i = 0
        // Pruning from the front works because records are appended in call order; each call
        // removes at most 1000.
        while (true) {
            if (i >= 1000) {
                break
            }

            if (recentRequests.size == 0) {
                break
            }

            val record = recentRequests[0]
            val timePassed = currentTime - record.time
            // A record is kept only if it is 0 to 60000 ms old; for example, one logged at 100000
            // is dropped at 161000, and a negative age from a clock change is dropped too.
            if (timePassed <= 60000L && timePassed >= 0L) {
                break
            } else {
                recentRequests.removeAt(0)
            }

            i++
        }


        // This is reached whenever a call removes 1000 records, even if none older remain.
        if (i == 1000) {
            CrashlyticsFacade.recordException(IllegalStateException("Too many iterations"))
        }

        if (!skipped) {

            // Count the non-skipped requests to the same URL within the last minute
            var total = 0
            for (r in recentRequests) {
                // Skipped records stay in the window but never count toward the limit.
                if (r.skipped) continue
                if (r.url == record.url) {
                    total++
                }
            }

            // total counts only earlier records, so with 21 already in the window, the 22nd
            // request within a minute throws.
            if (total > 20) {
                val reporter = CrashlyticsFacade
                reporter.setString("url", record.url)
                reporter.setString(
                    "stack",
                    if (record.error != null) Log.getStackTraceString(record.error!!) else null
                )
                throw IllegalStateException("more than 20 requests per minute")
            }

        }
        recentRequests.add(record)
    }
}
