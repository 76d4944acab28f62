package ui

import yo.lib.mp.model.landscape.LandscapeInfo

/**
 * What the screen shows of a landscape being opened.
 */
class UiState {
    var landscapeInfo: LandscapeInfo? = null
    var isOpened = false
    var isLoading = true
    var isContentUri = false
}
