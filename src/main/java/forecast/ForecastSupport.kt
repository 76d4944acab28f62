package forecast

import notifications.NotificationOptions
import yo.lib.mp.model.YoModel

object ForecastSupport {
    /**
     * The forecast is kept fresh in background only while the ongoing notification shows it,
     * which the full version allows.
     */
    @JvmStatic
    fun isEnabled(): Boolean = NotificationOptions.isForecastShown() && !YoModel.licenseManager.isFree()
}
