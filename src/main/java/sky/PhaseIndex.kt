package sky

/**
 * Maps a moon phase fraction (0 new, 1 full) to one of the 16 shadow frames, or -1 for a full
 * moon, which shows no shadow.
 */
object PhaseIndex {
    fun indexOf(fraction: Float): Int {
        val index = Math.round(fraction * 16)
        return if (index >= 16) -1 else index
    }
}
