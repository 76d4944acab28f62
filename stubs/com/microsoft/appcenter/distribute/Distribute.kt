// Stand-in for App Center's in-app updates module (see com.microsoft.appcenter.AppCenter): a switch, answered through a future; no update is looked for.
package com.microsoft.appcenter.distribute

import com.microsoft.appcenter.utils.async.AppCenterFuture

/**
 * The in-app updates module.
 */
object Distribute {
    private var enabled = false

    @JvmStatic
    fun setEnabled(value: Boolean) {
        enabled = value
    }

    @JvmStatic
    fun isEnabled(): AppCenterFuture<Boolean> = AppCenterFuture(enabled)
}
