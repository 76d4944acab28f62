package app.host2

import appwindow.ContentController

/**
 * The Android content shown with the landscape window of [win].
 */
class AndroidContentController(val win: AndroidHostController) : ContentController()
