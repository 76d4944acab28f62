/*
 * Fills an activity's alert-source block from a weather alert provider. The dedicated section is
 * visible only when the provider id is "gidromet", and is hidden for a null provider or any other
 * id. For that provider it sets the logo, fixed credit text in the name view, and a formatted
 * link.
 */
package app.ui.alerts

import android.app.Activity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import formatting.UrlTextFormatter
import i18n.Localizer
import viewutil.TextViewUtil
import yo.lib.mp.model.ui.AndroidImages
import yo.lib.mp.model.weather.alert.WeatherAlertReport

object AlertSourceBinder {
    fun bindSource(activity: Activity, provider: WeatherAlertReport.Provider?) {
        val isGidromet = provider?.id == "gidromet"
        // Visibility is set before the null check, so a null provider still ends with the section
        // hidden.
        activity.findViewById<View>(ViewIds.gidrometSection).visibility = if (isGidromet) View.VISIBLE else View.GONE
        if (provider == null) return

        if (isGidromet) {
            val titleView = activity.findViewById<TextView>(ViewIds.sourceTitle)
            titleView.text = Localizer.localize("Source")
            titleView.visibility = View.GONE
            val imageView = activity.findViewById<ImageView>(ViewIds.providerLogo)
            imageView.setImageDrawable(TextViewUtil.drawableFor(imageView, AndroidImages.get("gidromet_logo")))
            val providerNameView = activity.findViewById<TextView>(ViewIds.providerName)
            providerNameView.text = provider.name
            // The provider name is replaced by a fixed Russian credit line
            providerNameView.text = "По сведению Гидрометцентра России"
            val urlView = activity.findViewById<TextView>(ViewIds.providerUrl)
            // The URL view is hidden when url is null. Its text is replaced only when a URL
            // exists, so an earlier value can remain in the hidden view.
            urlView.visibility =  if (provider.url != null) View.VISIBLE else View.GONE
            val url = provider.url
            if (url != null) {
                urlView.text = UrlTextFormatter.format(url)
            }
        }
    }
}
