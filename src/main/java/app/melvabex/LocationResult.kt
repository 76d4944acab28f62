package app.melvabex

/**
 * What the location screens hand back: the location and whether it was changed or renamed.
 */
class LocationResult {
    var locationId: String? = null
    var locationChanged = false
    var locationRenamed = false
}
