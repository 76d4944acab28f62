package landscape

/**
 * How thick the air is for a visibility: the extinction per meter that dims a dark object to the
 * contrast threshold (2 %) at that distance (Koschmieder).
 */
object FogCurve {
    fun fogFactor(distance: Float): Float = 3.912f / distance
}
