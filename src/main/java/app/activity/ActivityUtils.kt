package app.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Point
import android.net.Uri
import android.provider.Settings
import build.BuildFlags

/**
 * Screens the app sends the user to: the purchase of the full version and subscriptions
 * ([PurchaseActivity]), and the app's system settings.
 */
object ActivityUtils {
    /**
     * The purchase screen. The source (which screen asks) is not passed on: the purchase screen
     * reads none.
     */
    @JvmStatic
    fun createIntent(context: Context, source: Int): Intent = Intent(context, PurchaseActivity::class.java)

    @JvmStatic
    fun subscriptionIntent(context: Context, source: Int): Intent = createIntent(context, source)

    @JvmStatic
    fun startForResult(activity: Activity, source: Int, requestCode: Int) {
        activity.startActivityForResult(createIntent(activity, source), requestCode)
    }

    /**
     * A request code of -1 starts the purchase without waiting for a result.
     */
    @JvmStatic
    fun startSubscriptionFlow(activity: Activity, source: Int, requestCode: Int) {
        if (requestCode == -1) {
            activity.startActivity(createIntent(activity, source))
        } else {
            startForResult(activity, source, requestCode)
        }
    }

    /**
     * Opens the purchase; the flag tells whether a subscription or the one-time purchase is
     * meant, and both are offered there.
     */
    @JvmStatic
    fun openPurchase(context: Context, subscription: Boolean) {
        val intent = createIntent(context, 0)
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    @JvmStatic
    fun openAppStore(activity: Activity) {
        activity.startActivity(createIntent(activity, 0))
    }

    @JvmStatic
    fun openAppSettings(activity: Activity) {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.packageName, null))
        activity.startActivity(intent)
    }

    /**
     * TV screens stay in landscape; everywhere else the sensor and the user decide.
     */
    @JvmStatic
    fun updateOrientation(activity: Activity) {
        activity.requestedOrientation = if (BuildFlags.isTv(activity)) {
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        } else {
            ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
    }

    /**
     * The whole screen in pixels, system bars included.
     */
    @JvmStatic
    fun getScreenSize(activity: Activity): Point {
        val size = Point()
        @Suppress("DEPRECATION")
        activity.windowManager.defaultDisplay.getRealSize(size)
        return size
    }
}
