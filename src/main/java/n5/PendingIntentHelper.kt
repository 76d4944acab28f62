/*
 * Wraps the PendingIntent factories, OR-ing FLAG_IMMUTABLE into the caller's flags so every intent
 * made here is immutable; the caller's other flags pass through unchanged.
 */
package n5

import android.app.PendingIntent
import android.content.Context
import android.content.Intent

/**
 * PendingIntents made immutable, as Android 12 and later require of every PendingIntent.
 */
object PendingIntentHelper {
    /**
     * Because the intent is immutable, a sender cannot fill in extras when it fires.
     */
    @JvmStatic
    fun getActivity(context: Context, requestCode: Int, intent: Intent, flags: Int): PendingIntent =
        PendingIntent.getActivity(context, requestCode, intent, flags or PendingIntent.FLAG_IMMUTABLE)

    @JvmStatic
    fun getBroadcast(context: Context, requestCode: Int, intent: Intent, flags: Int): PendingIntent =
        PendingIntent.getBroadcast(context, requestCode, intent, flags or PendingIntent.FLAG_IMMUTABLE)
}
