package yo.widget

import android.app.Service
import android.content.Intent
import android.os.IBinder
import app.log.Logger
import app.host3.Host

class WidgetUpdateService : Service() {
    override fun onDestroy() {
        Logger.log("WidgetUpdateService.onDestroy()")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Logger.log("WidgetUpdateService.onStartCommand(), startId=$startId")
        Host.shared.widgetHelper.updateWidgets()
        // START_STICKY: the system restarts the service after it is killed, possibly passing a
        // null intent, which the parameter here accepts.
        return START_STICKY
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }
}
