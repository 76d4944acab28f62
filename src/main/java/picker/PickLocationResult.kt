package picker

/**
 * The location the picker chose; [isHome] when the user chose the home (current) location.
 */
class PickLocationResult(val locationId: String?, val isHome: Boolean)
