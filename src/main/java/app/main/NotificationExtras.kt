/*
 * Holds intent extra keys and recognizes launches that came from a Firebase notification.
 */
package app.main

import android.content.Intent

object NotificationExtras {
    const val TITLE_KEY = "title"
    const val MESSAGE_KEY = "message"
    const val ID_KEY = "id"
    const val ORIGIN_KEY = "origin"

    const val FIREBASE_ORIGIN_VALUE = "firebase-notification"

    /**
     * True only for ACTION_MAIN intents whose origin extra equals the Firebase value.
     */
    @JvmStatic
    fun isFirebaseNotification(intent: Intent): Boolean {
        return Intent.ACTION_MAIN == intent.action && FIREBASE_ORIGIN_VALUE == intent.getStringExtra(ORIGIN_KEY)
    }
}
