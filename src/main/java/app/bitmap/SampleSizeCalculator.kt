package app.bitmap

/**
 * Turns a downscale ratio into a BitmapFactory sample size, which decoders round to a power of
 * two: the largest power of two not above the ratio, or with roundUp the smallest not below it.
 * A ratio below 2 gives 1.
 */
class SampleSizeCalculator {
    fun compute(ratio: Int, roundUp: Boolean): Int {
        if (ratio <= 1) return 1
        var size = Integer.highestOneBit(ratio)
        if (roundUp && size < ratio) size *= 2
        return size
    }

    companion object {
        val standard = SampleSizeCalculator()

        fun toSampleSize(ratio: Int): Int = standard.compute(ratio, false)
    }
}
