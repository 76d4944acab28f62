package core

import android.content.Context

/**
 * The context that ads are loaded for.
 */
class AdContext(val context: Context)
