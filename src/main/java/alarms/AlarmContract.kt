package alarms

import android.net.Uri

/**
 * The device clock app's alarms provider.
 */
object AlarmContract {
    object Alarms {
        @JvmField
        val CONTENT_URI: Uri = Uri.parse("content://com.android.deskclock/alarm")
    }
}
