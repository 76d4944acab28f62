package widgetoptions

import android.app.PendingIntent

/**
 * Makes a widget view's click intent when the view is built.
 */
interface PendingIntentProvider {
    fun build(): PendingIntent?
}
