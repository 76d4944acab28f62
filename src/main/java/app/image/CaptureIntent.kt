package app.image

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore

/**
 * The intent that asks a camera app to take a photo into [Uri].
 */
object CaptureIntent {
    /**
     * Null when no camera app is installed.
     */
    fun create(activity: Activity, uri: Uri): Intent? {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        return if (intent.resolveActivity(activity.packageManager) != null) intent else null
    }
}
