package app.photo

import math.MathUtils
import core.HttpContainerTask
import kotlin.math.max
import kotlin.math.min

object SampleSizeCalculator {
	/**
	 * Calculates sample size (as a power of two) to use on a [photoByteArray] to reduce memory consumption.
	 **/
	fun computeSampleSize(photoByteArray: ByteArray): Int {
		// getBasicInfo writes width and height into indexes 0 and 1.
		val basicInfo = intArrayOf(0, 0, 0)
		val isBasicInfoObtained = imageDecoder.getBasicInfo(photoByteArray, basicInfo)
		// If the header can't be read, the image is not downscaled.
		if (!isBasicInfoObtained) return 1
		val width = basicInfo[0]

		// Keep texture a power of two and smaller than Full HD
		val factor = (width / max(1080, 1920).toFloat())
		val flooredFactor = Math.floor(factor.toDouble()).toInt()
		val powerOfTwoFactor = MathUtils.toPowerOfTwo(flooredFactor)

		// Capped at 16, the largest size GrayscaleTextureLoadTask will try.
		val result = min(powerOfTwoFactor, 16)
		return result
	}

	/**
	 * Calculates sample size (as a power of two) to use to reduce memory usage and get image of
	 * [photoByteArray] that is bigger that [minWidth] and [minHeight].
	 **/
	fun computeSampleSizeFor(photoByteArray: ByteArray, minWidth: Int, minHeight: Int): Int {
		val basicInfo = intArrayOf(0, 0, 0)
		val isBasicInfoObtained = imageDecoder.getBasicInfo(photoByteArray, basicInfo)
		if (!isBasicInfoObtained) return 1
		val (width, height, _) = basicInfo
		// Images smaller than the minimum in either dimension are not downscaled.
		if (height < minHeight || width < minWidth) return 1

		// The smaller of the width and height ratios counts. For example, 4000 wide with minWidth 1000 gives a width ratio of 4.
		val widthRatio = width.toFloat() / minWidth
		val heightRatio = height.toFloat() / minHeight
		val rawSampleSize = Math.floor(min(widthRatio, heightRatio).toDouble()).toInt()
		return MathUtils.toPowerOfTwo(rawSampleSize)
	}
}
