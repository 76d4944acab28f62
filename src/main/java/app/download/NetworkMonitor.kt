/*
 * Tracks network connectivity for the app and answers whether a usable network is active. The
 * first access to the object runs init, which registers a ConnectivityCallback for cellular,
 * Wi-Fi, VPN and Ethernet networks. Each gain or loss of such a network is posted to the main
 * thread and announced through events, which carries no payload. isConnected() is a separate
 * on-demand check, which the upload and post tasks use to tell a missing connection apart from
 * other load errors.
 */
package app.download

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import core.AppHolder
import core.Log
import core.Platform
import app.services.CrashlyticsFacade
import rs.lib.mp.event.Signal

object NetworkMonitor {
    /**
     * Listeners must call isConnected() themselves, since dispatch sends no state.
     */
    val events = Signal()

    init {
        registerCallback()
    }

    class ConnectivityCallback: ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            Platform.mainThreadController().post {
                events.dispatch()
            }
        }

        override fun onLost(network: Network) {
            Platform.mainThreadController().post {
                events.dispatch()
            }
        }

    }

    private fun registerCallback() {
        val context = AppHolder.getContext()
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkCallback = ConnectivityCallback()
        // A SecurityException, for example when the app lacks the network-state permission, is
        // only logged, so this callback then never fires events.
        try {
            val builder = NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .addTransportType(NetworkCapabilities.TRANSPORT_VPN)
                .addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
            connectivityManager.registerNetworkCallback(
                builder.build(),
                networkCallback
            )
        } catch (e: SecurityException) {
            Log.w("registerNetworkCallback() failed. Security Exception, $e")
        }
    }

    /**
     * Fires events when it receives the CONNECTIVITY_ACTION broadcast and ignores every other
     * action.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == ConnectivityManager.CONNECTIVITY_ACTION) {
                events.dispatch()
            }
        }
    }

    fun isConnected(): Boolean {
        val context = AppHolder.getContext()
        val isConnected: Boolean
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Before Android Q the deprecated NetworkInfo API is used; from Q on, the capabilities of
        // the active network are checked.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            val activeNetworkInfo = connectivityManager.getActiveNetworkInfo()
            isConnected = activeNetworkInfo != null && activeNetworkInfo.isConnected()
            Log.i("isConnected, Classic=$isConnected, activeNetwork=$activeNetworkInfo")
        } else {
            var nc: NetworkCapabilities? = null
            try {
                nc = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
            } catch (e: SecurityException) {
                val reporter = CrashlyticsFacade
                reporter.recordException(e)
                // If reading capabilities is refused, the exception is recorded and the device
                // counts as connected, so callers report a loadError rather than noConnection.
                return true
            }

            // No capabilities, as when there is no active network, counts as disconnected.
            if (nc == null) return false

            // Only the four transports also used for the callback count; e.g. a network whose only
            // transport is Bluetooth yields false.
            isConnected =
                nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                        || nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                        || nc.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                        || nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
        }
        return isConnected
    }

}
