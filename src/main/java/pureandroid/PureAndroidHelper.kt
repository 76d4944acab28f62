package pureandroid

import android.content.Context
import platform.PlatformHelper

/**
 * The platform services of the build without store services ("pure_android").
 */
class PureAndroidHelper(private val context: Context) : PlatformHelper
