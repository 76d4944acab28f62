package photo

import android.content.Context

/**
 * The app's file storage on the device.
 */
class FileStorage(val context: Context)
