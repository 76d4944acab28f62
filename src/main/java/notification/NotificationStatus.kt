package notification

import build.BuildFlags
import core.AppHolder
import notifications.NotificationOptions

/**
 * Whether the app's notifications are switched on in the app and let through by the system.
 */
object NotificationStatus {
    /**
     * True while the ongoing notification, the temperature in the status bar, is on in the app.
     */
    fun isTemperatureNotificationEnabled(): Boolean = NotificationOptions.isOngoingEnabled()

    /**
     * True while the system lets no notification of the app through, or blocks the ongoing
     * notification's channel.
     */
    fun isTemperatureNotificationBlocked(): Boolean = !BuildFlags.isChannelEnabled(AppHolder.context, "prima")

    fun isLandscapeNotificationAllowed(): Boolean =
        NotificationOptions.isLandscapeNotificationEnabled() && BuildFlags.areNotificationsEnabled(AppHolder.context)
}
