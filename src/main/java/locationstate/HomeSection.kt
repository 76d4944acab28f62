package locationstate

/**
 * The home part of the location screen: shown for the home location, with its name and whether
 * the current location stands for it.
 */
class HomeSection(val isVisible: Boolean = false, val useCurrentLocation: Boolean = false, val locationName: String = "")
