package billing

import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * Opens the store's page where the user manages the app's subscription.
 */
object SubscriptionIntents {
    fun create(context: Context): Intent =
        Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/account/subscriptions?package=" + context.packageName))
}
