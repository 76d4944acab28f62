package core

import android.content.Context

/**
 * The Android context that platform parts (banners, views) are created in.
 */
class MpContext(val context: Context)
