package ui

import common.Bundle2

/**
 * A request from a view model to start another screen; the screen's result comes back under
 * the same request code.
 */
class ActivityResultEvent(var requestCode: Int = 0, var args: Bundle2? = null) {

    fun duplicate(): ActivityResultEvent = ActivityResultEvent(requestCode, args).also { it.url = url }

    var url: String? = null
}
