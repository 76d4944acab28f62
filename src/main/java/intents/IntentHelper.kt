package intents

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import valdero.ValdeRoResult

/**
 * Intents of the app's own screens, opened by url, and the results they send back.
 */
object IntentHelper {
    fun createIntent(context: Context, uri: Uri, extras: Bundle): Intent {
        val intent = Intent(Intent.ACTION_VIEW, uri)
        intent.setPackage(context.packageName)
        intent.putExtras(extras)
        return intent
    }

    fun readResult(data: Intent): ValdeRoResult = ValdeRoResult(
        data.getBooleanExtra("newLandscape", false),
        data.getBooleanExtra("landscapeUpdated", false),
        data.getStringExtra("landscapeId")
    )
}
