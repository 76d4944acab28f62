package core

import android.app.Activity

/**
 * The activity that ads are loaded for and shown in.
 */
class AdContext(val activity: Activity)
