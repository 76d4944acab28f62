/*
 * The first use of the object registers a broadcast receiver. Each screen-on broadcast then
 * becomes a dispatch of screenOnSignal with no payload.
 */
package device

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import core.AppHolder
import rs.lib.mp.event.Signal

/**
 * Tells when the device screen turns on.
 */
object ScreenMonitor {
    @JvmField
    val screenOnSignal = Signal()

    init {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                screenOnSignal.dispatch(null)
            }
        }
        // The receiver is registered on the application context, which ties it to the process
        // rather than to any activity.
        AppHolder.getContext().registerReceiver(receiver, IntentFilter(Intent.ACTION_SCREEN_ON))
    }
}
