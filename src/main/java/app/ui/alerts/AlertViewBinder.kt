/*
 * Binds one weather alert row: its title, an icon tinted by severity, an active marker and the
 * time-range text. An icon id missing from AndroidImages.map is reported to the crash reporter
 * with the id attached. The "alert_outline" image is then used instead, so the row still gets an
 * icon.
 */
package app.ui.alerts

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.graphics.drawable.DrawableCompat
import app.services.CrashlyticsFacade
import app.weather.settings.WeatherAlertItem
import d6.ColorHelper
import yo.lib.mp.model.ui.AndroidImages

object AlertViewBinder {
    fun bindAlert(view: View, alertViewModel: WeatherAlertItem) {
        val alert = alertViewModel.getAlert()
        val title = alert.title
        val textView = view.findViewById<TextView>(ViewIds.title)
        textView.text = title
        val iconId = alert.resolveIconId()
        var androidIcon = AndroidImages.map[iconId]
        if (androidIcon == null) {
            val reporter = CrashlyticsFacade.reporter
            reporter.setString("iconId", iconId)
            reporter.recordException(IllegalStateException("Android icon not found"))
            androidIcon = AndroidImages.get("alert_outline")
        }
        val iconView = view.findViewById<ImageView>(ViewIds.alertIcon)
        iconView.setImageResource(androidIcon)
        // The icon's background drawable takes the severity color, while the glyph itself is
        // filtered with 0xffffff. Both values pass through ColorHelper.adjust first.
        DrawableCompat.setTint(iconView.background, ColorHelper.adjust(alertViewModel.getSeverityColor()))
        iconView.setColorFilter(ColorHelper.adjust(0xffffff))
        val isActiveView = view.findViewById<ImageView>(ViewIds.activeIndicator)
        // The marker is shown only for active alerts and is filtered with the item's background
        // color.
        isActiveView.visibility = if (alertViewModel.isActive()) View.VISIBLE else View.GONE
        isActiveView.setColorFilter(ColorHelper.adjust(alertViewModel.getBackgroundColor()))
        val descriptionView = view.findViewById<TextView>(ViewIds.description)
        descriptionView.visibility = View.VISIBLE
        descriptionView.text = alertViewModel.getTimeRangeText()
    }
}
