package platformimpl

import android.content.Context
import platform.PlatformHelper

/**
 * The platform services of the store builds.
 */
class DefaultPlatformHelper(private val context: Context) : PlatformHelper
