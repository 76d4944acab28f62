package yo.host.service

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import androidx.core.app.NotificationCompat
import i18n.Localizer
import icons.WeatherIcons
import notifications.NotificationOptions
import rs.lib.mp.event.Event
import rs.lib.mp.event.ObjectEventListener
import util.NotificationChannels
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.weather.WeatherUtil

/**
 * Shows the ongoing notification with the current weather at home and keeps it up to date while
 * running. The foreground service posts the same notification.
 */
class NotificationsController(private val context: Context) {
    var isRunning = false
        private set

    val location: Location by lazy { createHomeLocation() }

    private val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    private val onLocationChange = ObjectEventListener<Event> { updateNotifications() }

    fun startNotifications() {
        check(!isRunning) { "Notifications already running" }
        isRunning = true
        location.onChange.add(onLocationChange)
        updateNotifications()
    }

    fun stopNotifications() {
        check(isRunning) { "Notifications not running" }
        isRunning = false
        location.onChange.remove(onLocationChange)
        manager.cancel(NOTIFICATION_ID)
    }

    fun updateNotifications() {
        manager.notify(NOTIFICATION_ID, createNotification())
    }

    fun createNotification(): Notification {
        NotificationChannels.createChannel(
            context, CHANNEL_ID, Localizer.translate("Current weather"), null, NotificationManager.IMPORTANCE_LOW
        )
        val weather = location.weather.current.weather
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
        builder.setSmallIcon(WeatherIcons.PARTLY_CLOUDY_DAY)
        builder.setOngoing(true)
        builder.setShowWhen(false)
        builder.setContentTitle(WeatherUtil.formatTemperature(weather, true))
        builder.setContentText(location.info?.formatTitle() ?: "")
        val visibility = if (NotificationOptions.isShownOnLockScreen()) {
            NotificationCompat.VISIBILITY_PUBLIC
        } else {
            NotificationCompat.VISIBILITY_SECRET
        }
        builder.setVisibility(visibility)
        val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
        if (launchIntent != null) {
            builder.setContentIntent(
                PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            )
        }
        return builder.build()
    }

    private fun createHomeLocation(): Location {
        val location = Location(YoModel.locationManager, "ongoingNotification")
        location.select("#home")
        return location
    }

    companion object {
        const val NOTIFICATION_ID = 31
        private const val CHANNEL_ID = "ongoing_notification"
    }
}
