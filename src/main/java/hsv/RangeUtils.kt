package hsv

object RangeUtils {
    /** Full range of hue (degrees), saturation and value. */
    private val CHANNEL_RANGES = floatArrayOf(360f, 1f, 1f)

    /**
     * The tolerance is the share of each channel's full range that a colour may lie either side
     * of the picked one.
     */
    @JvmStatic
    fun apply(range: ToleranceRange) {
        val share = range.tolerance / 100f
        for (i in CHANNEL_RANGES.indices) {
            range.mins[i] = -share * CHANNEL_RANGES[i]
            range.maxs[i] = share * CHANNEL_RANGES[i]
        }
    }
}
