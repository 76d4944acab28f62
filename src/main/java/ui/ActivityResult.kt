package ui

import common.Bundle2

/**
 * The result another screen gave back for a request code, with the values it handed back.
 */
class ActivityResult(val requestCode: Int, val resultCode: Int) {
    var data = Bundle2()

    /**
     * The uri the screen handed back, a picked folder or file.
     */
    var uri: String? = null
}
