/*
 * Turns a photo stream into JPEG bytes for inference on a background thread. It reads all the
 * bytes and measures the image bounds without decoding. It decodes the image with subsampling,
 * scales it so its longer side is at most maxSize, and applies the EXIF rotation. It then
 * re-encodes the result at JPEG quality 70 into jpegBytes. If opening the stream, decoding or
 * compressing fails, jpegBytes stays null.
 */
package app.landscape

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import app.bitmap.SampleSizeCalculator
import core.AppHolder
import app.image.ExifOrientationReader
import core.Log
import core.Platform
import streams.StreamProvider
import rs.lib.mp.task.ScopedTask
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import kotlin.math.floor
import kotlin.math.roundToInt

class PreparePhotoForInferenceTask(private val imageStreamProvider: StreamProvider, private val maxSize: Int): ScopedTask(Platform.backgroundThread()) {
	private val context = AppHolder.context
	var jpegBytes: ByteArray? = null
		private set

	override fun doRun() {
		// A failure to open the stream is logged and ends the task with jpegBytes still null.
		val stream = try {
			imageStreamProvider.open()
		} catch (e: Exception) {
			Log.e(e)
			return
		}
		val bytes = checkNotNull(stream).readBytes()
		stream.close()
		val options = BitmapFactory.Options()
		options.inJustDecodeBounds = true
		BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
		Log.i("MelvaDex.PreparePhotoForInferenceTask", "run: source=${options.outWidth}x${options.outHeight}, maxSize=$maxSize")

		var scale = 1f
		val maxValue = Math.max(options.outHeight, options.outWidth)
		if (maxValue > maxSize) {
			// For example, a 4000x3000 photo with maxSize 1000 gives scale 4.0; an image whose
			// longer side is at most maxSize keeps scale 1.
			scale = maxValue.toFloat() / maxSize
		}

		var bmp: Bitmap? = null
		if (scale > 1f) {
			options.inJustDecodeBounds = false
			// Subsampling only shrinks by a whole factor derived from floor(scale), so the decoded
			// image can still be larger than maxSize.
			options.inSampleSize = SampleSizeCalculator.standard.compute(floor(scale).roundToInt(), false)
			bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
			if (bmp.width > maxSize || bmp.height > maxSize) {
				// Exact scaling of what subsampling left over: a 1500x1125 result with maxSize
				// 1000 gives scale2 of about 0.667, which yields 1000x750.
				val scale2 = maxSize.toFloat() / bmp.width.coerceAtLeast(bmp.height)
				val scaled = Bitmap.createScaledBitmap(bmp, (bmp.width * scale2).roundToInt(), (bmp.height * scale2).roundToInt(), false)
				bmp.recycle()
				bmp = scaled
			}
		}
		else {
			// Uses fresh options because the first ones still have inJustDecodeBounds set, which
			// would return no bitmap.
			bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options())
		}

		if (bmp == null) return
		// Orientation is read from the original bytes, because a decoded bitmap carries no EXIF
		// data.
		val stream2 = ByteArrayInputStream(bytes)
		val rotation = ExifOrientationReader.readOrientation(stream2)
		stream2.close()
		Log.i("MelvaDex.PreparePhotoForInferenceTask", "run: rotation=$rotation")

		if (rotation != 0) {
			val matrix = Matrix()
			matrix.setRotate(rotation.toFloat())
			val rotated = Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, matrix, false)
			bmp.recycle()
			bmp = rotated
		}

		val output = ByteArrayOutputStream()
		if (bmp.compress(Bitmap.CompressFormat.JPEG, 70, output)) {
			Log.i("MelvaDex.PreparePhotoForInferenceTask", "run: result ${bmp.width}x${bmp.height}")
			jpegBytes = output.toByteArray()
		}
		bmp.recycle()
	}

}
