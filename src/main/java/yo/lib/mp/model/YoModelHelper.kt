/*
 * Supports the app model with three helpers: the XML locator for remote-config defaults, replacing
 * the shared HTTP client, and opening the store's rating page with a fixed fallback URL when no
 * app handles the store link.
 */
package yo.lib.mp.model

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import core.AppHolder
import xml.XmlLocator
import app.download.HttpClientHolder
import app.download.OkHttpUtil
import okhttp3.OkHttpClient
import resources.ResourceXmlLocator
import yo.app.R

object YoModelHelper {
    /**
     * Built when the object is first accessed, so the AppHolder context must be ready by then.
     */
    val remoteConfigDefaultsXmlLocator: XmlLocator =
        ResourceXmlLocator(AppHolder.getContext(), R.xml.remote_config_defaults)

    private fun buildOkHttpClient(): OkHttpClient {
        val builder = OkHttpUtil.createClientBuilder(false)
        return builder.build()
    }

    fun initNetworking() {
        // Each call builds a new client and replaces the shared one.
        HttpClientHolder.client = buildOkHttpClient()
    }

    @JvmStatic
    fun openStoreRatePage(activity: Activity) {
        val rateUrl = StoreUtil.getProductRatePageUrl()
        // open market app

        val marketIntent = Intent(Intent.ACTION_VIEW)
        marketIntent.setData(Uri.parse(rateUrl))
        try {
            // Only ActivityNotFoundException is caught; if no app handles the fallback URL either,
            // the second startActivity throws to the caller.
            activity.startActivity(marketIntent)
        } catch (e: ActivityNotFoundException) {
            // no app can open the store page, open Google Play instead
            val rateUrl2 =
                "https" +
                    "://play.google" +
                    ".com/store/apps/details?id=yo" +
                    ".app&referrer=utm_source%3Dweatherapp_free"
            val marketIntent2 = Intent(Intent.ACTION_VIEW)
            marketIntent2.setData(Uri.parse(rateUrl2))
            activity.startActivity(marketIntent2)
        }
    }
}
