package lb

object LandscapeConstants {
    /**
     * The least visibility (meters) the photo's air haze is drawn for.
     */
    const val MIN_VISIBILITY = 1000f
}
