package rd

/**
 * The photo wizard's view of the sky mask: which skies, theme and sunrise phase it shows.
 */
abstract class SkyMaskView(val skyIds: String?, val theme: String?, val sunrisePhase: Int)
