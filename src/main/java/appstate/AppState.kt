package appstate

/**
 * What went wrong while the app's own resources and libraries loaded at start: the name of a
 * resource that could not be found, and whether the runtime library failed to load. Screens that
 * find either show the unsupported-device dialog instead of starting.
 */
object AppState {
    @JvmStatic
    var missingResource: String? = null

    @JvmStatic
    var rslibLoadError = false
}
