package intents

import window.SavedMomentState

/**
 * What an incoming intent asks the main screen for: a location, a moment, live mode, the default
 * view, or a file or content uri to open.
 */
open class IntentHandler : SavedMomentState() {
    override var locationId: String? = null
    var date: Long = 0L
    var time: Long = 0L
    var live = false
    var showDefault = false
    var yoSavedLocationId: String? = null
    var rootLocation: String? = null

    /**
     * The uri of a landscape file or document to open, if any.
     */
    var uriToOpen: String? = null
        private set

    override val localDay: Long
        get() = date

    override val localTime: Long
        get() = time

    fun openUri(uri: String?) {
        uriToOpen = uri
    }

    /** An interstitial may follow the start only on a plain launch to the default view. */
    val isInterstitialAllowed: Boolean
        get() = showDefault
}
