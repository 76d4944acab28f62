/*
 * Builds and posts one ongoing notification under NOTIFICATION_ID on a low-importance channel: the
 * home's temperature as title, its place name as text, and a tap that opens the app at home.
 * startNotifications and stopNotifications must alternate, and each throws IllegalStateException
 * otherwise. Between them, a change of the home's moment model or of the temperature units
 * rebuilds the whole notification and reposts it under the same id. The home location and its
 * moment model are made lazily, on first use.
 */
package yo.host.service

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.graphics.drawable.IconCompat
import astro.SunMoonStateComputer
import i18n.Localizer
import icons.IconResources
import icons.WeatherIcons
import notifications.NotificationOptions
import rs.lib.mp.event.Event
import rs.lib.mp.event.ObjectEventListener
import time.TimeUtils
import units.TemperatureFormatter
import util.NotificationChannels
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.moment.MomentModel
import yo.lib.mp.model.ui.WeatherIconPicker
import yo.lib.mp.model.weather.MomentWeather
import yo.lib.mp.model.weather.WeatherUtil
import yo.lib.mp.model.weather.icon.WeatherIcon
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Shows the ongoing notification with the current weather at home and keeps it up to date while
 * running. The foreground service posts the same notification.
 */
class NotificationsController(private val context: Context) {
    var isRunning = false
        private set

    /**
     * Made on first use: a location of its own that selects "#home".
     */
    val location: Location by lazy { createHomeLocation() }

    /** The present weather at home, as the widgets and the main screen pick it. */
    private val momentModel by lazy { MomentModel(location, "ongoing notification") }

    private val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    private val iconPicker = WeatherIconPicker()

    private val sunComputer = SunMoonStateComputer()

    private val onLocationChange = ObjectEventListener<Event> { updateNotifications() }

    /** Units chosen in the settings redraw the notification. */
    private val onUnitsChange: (Unit) -> Unit = { updateNotifications() }

    fun startNotifications() {
        check(!isRunning) { "Notifications already running" }
        isRunning = true
        momentModel.onChange.add(onLocationChange)
        TemperatureFormatter.onChange.add(onUnitsChange)
        // Posts at once, so the notification shows before any change arrives.
        updateNotifications()
    }

    fun stopNotifications() {
        check(isRunning) { "Notifications not running" }
        isRunning = false
        momentModel.onChange.remove(onLocationChange)
        TemperatureFormatter.onChange.remove(onUnitsChange)
        // The listeners are removed before the cancel, so neither posts it back.
        manager.cancel(NOTIFICATION_ID)
    }

    fun updateNotifications() {
        manager.notify(NOTIFICATION_ID, createNotification())
    }

    fun createNotification(): Notification {
        // Runs on every build, so the channel exists before the first notify.
        NotificationChannels.createChannel(
            context, CHANNEL_ID, Localizer.translate("Current weather"), null, NotificationManager.IMPORTANCE_LOW
        )
        val weather = momentModel.weather
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
        // From O the status bar temperature has no switch of its own: the "show" switch is it.
        // Before M a small icon can only be a resource.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O || Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && NotificationOptions.statusBarTemperature.isEnabled) {
            builder.setSmallIcon(IconCompat.createWithBitmap(drawTemperature(WeatherUtil.formatTemperature(weather, false))))
        } else {
            builder.setSmallIcon(pickIcon(weather))
        }
        builder.setOngoing(true)
        builder.setShowWhen(false)
        builder.setContentTitle(WeatherUtil.formatTemperature(weather, true))
        builder.setContentText(location.info?.formatTitle() ?: "")
        // SECRET hides the notification from the lock screen altogether, while PUBLIC shows it in
        // full there.
        val visibility = if (NotificationOptions.isShownOnLockScreen()) {
            NotificationCompat.VISIBILITY_PUBLIC
        } else {
            NotificationCompat.VISIBILITY_SECRET
        }
        builder.setVisibility(visibility)
        val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
        // A package with no launcher activity gives no launch intent, and the notification then
        // opens nothing when tapped.
        if (launchIntent != null) {
            launchIntent.putExtra("locationId", "#home")
            launchIntent.putExtra("live", true)
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, whose extras are
            // replaced on each build.
            builder.setContentIntent(
                PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            )
        }
        return builder.build()
    }

    /**
     * The icon of the weather at home, by day or night there; partly cloudy while there is no
     * weather to show.
     */
    private fun pickIcon(weather: MomentWeather): Int {
        val info = location.info ?: return WeatherIcons.PARTLY_CLOUDY_DAY
        sunComputer.setTime(TimeUtils.currentTime())
        // It counts as night while the sun is below the horizon at the home's position.
        val isNight = sunComputer.getSunPosition(info.earthPosition).elevation < 0
        val offset = iconPicker.pickNativeIconOffset(weather, isNight)
        if (offset == WeatherIcon.UNSUPPORTED) return WeatherIcons.PARTLY_CLOUDY_DAY
        // Relies on the icons' resource ids running on from iconBase() in the picker's offset
        // order.
        return IconResources.iconBase() + offset
    }

    /**
     * The status bar icon: the temperature's text, as large as fits the icon's square.
     */
    private fun drawTemperature(text: String): Bitmap {
        // A 24 dp square, e.g. 66 px at density 2.75.
        val size = (24 * context.resources.displayMetrics.density).roundToInt()
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.color = Color.WHITE
        paint.typeface = Typeface.DEFAULT_BOLD
        paint.textAlign = Paint.Align.CENTER
        // The text is measured at full size first. Its width grows with the text size, so the next
        // line shrinks it to fit: 99 px measured in a 66 px square gives 66*66/99 = 44.
        paint.textSize = size.toFloat()
        paint.textSize = size * min(1f, size / paint.measureText(text))
        // ascent is negative, so this baseline centres the glyphs: size 66, ascent -40 and descent
        // 10 give y 48, with the text spanning 8 to 58 around 33.
        Canvas(bitmap).drawText(text, size / 2f, (size - paint.ascent() - paint.descent()) / 2f, paint)
        return bitmap
    }

    private fun createHomeLocation(): Location {
        val location = Location(YoModel.locationManager, "ongoingNotification")
        location.select("#home")
        return location
    }

    companion object {
        const val NOTIFICATION_ID = 31
        private const val CHANNEL_ID = "prima"
    }
}
