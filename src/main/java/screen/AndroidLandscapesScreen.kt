/*
 * Tracks whether the device screen is on and tells listeners when it changes. On first use, the
 * object reads the current state from the PowerManager and registers a receiver for the screen-on
 * and screen-off broadcasts. Each broadcast sets isScreenOn before dispatching the matching
 * signal, so listeners read the new value.
 */
package screen

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.PowerManager
import core.AppHolder
import rs.lib.mp.event.Signal

/**
 * Whether the device screen is on, with signals when it turns on or off.
 */
object AndroidLandscapesScreen {
    val onScreenOn = Signal()
    val onScreenOff = Signal()

    var isScreenOn: Boolean = true
        private set

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                Intent.ACTION_SCREEN_ON -> {
                    isScreenOn = true
                    onScreenOn.dispatch()
                }
                Intent.ACTION_SCREEN_OFF -> {
                    isScreenOn = false
                    onScreenOff.dispatch()
                }
            }
        }
    }

    init {
        val context = AppHolder.getContext()
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        // The broadcasts report only changes, so the starting value comes from the PowerManager
        // instead.
        isScreenOn = powerManager.isInteractive
        val filter = IntentFilter()
        filter.addAction(Intent.ACTION_SCREEN_ON)
        filter.addAction(Intent.ACTION_SCREEN_OFF)
        context.registerReceiver(receiver, filter)
    }
}
