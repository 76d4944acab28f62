package yo.lib.mp.model.ui

/**
 * How the landscape organizer ended: the landscape picked and what happened to landscapes
 * meanwhile. [resultCode] asks the window for a follow-up: 12 the gallery, 13 the camera (the
 * photo wizard), 14 a surprise, 15 to 19 an edit page. [isGalleryAndCameraButtonsDiscovery] stays
 * true when an organizer opened to show those buttons closed without their use.
 */
class LandscapeOrganizerResult {
    var resultCode = 0
    var selectedLandscapeId: String? = null
    var landscapeId: String? = null
    var landscapeName: String? = null
    var geoLandscapeBinding: String? = null
    var surpriseId: String? = null
    var isLandscapeModified = false
    var isInvalidated = false
    var isLandscapeUnlocked = false
    var isLandscapeCreated = false
    var isGalleryAndCameraButtonsDiscovery = false
}
