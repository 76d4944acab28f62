/*
 * Loads a landscape photo and its optional mask from the landscape's files, decodes them into
 * bitmaps and composes the mask onto the photo. load() reads the bytes through LandscapeFileReader
 * and picks a sample size. It decodes the photo through decodeBitmap, then renderMask scales and
 * blurs the mask and addOutline draws it in. Out-of-memory errors restart decoding at double the
 * sample size, and other failures end in an RsError read through getError(). Options are set
 * before load(), and release() frees the bitmaps that are kept.
 */
package app.photo

import graphics.RsBitmap
import app.services.CrashlyticsFacade
import rs.lib.mp.RsError
import rs.lib.mp.pixi.BitmapDecoder
import core.Log
import yo.lib.mp.model.landscape.LandscapeViewInfo

class PhotoMasker(
    private val landscapeViewInfo: LandscapeViewInfo
) {
    private var photoBitmap: RsBitmap? = null
    private var error: RsError? = null
    private var maskBitmap: RsBitmap? = null
    private var sampleSize = 0
    private var fileLoader: LandscapeFileReader? = null
    /**
     * Cached raw file bytes: load() reads each file only while its field is null, so a repeated
     * load reuses bytes from an earlier attempt.
     */
    private var photoBytes: ByteArray? = null
    private var maskBytes: ByteArray? = null
    private var onLoaded: ((RsBitmap) -> Unit)? = null
    private var keepMaskCopy = false
    private var clearPixels = false
    /**
     * Chosen once from the view id and passed to photo.fill() after a mask has been drawn in
     * load().
     */
    private var fillColor = if (landscapeViewInfo.id == LandscapeViewInfo.ID_NIGHT) 0x00000000L else 0x00FFFFFFL

    /**
     * Decodes at the given sample size and sets a fixed density. On any RsError the partial bitmap
     * is disposed and the error rethrown, and errors other than out-of-memory also delete the
     * cached file. The finally block closes fileLoader after every decode, photo or mask.
     */
    private fun decodeBitmap(bytes: ByteArray, sampleSize: Int): RsBitmap? {
        var bitmap: RsBitmap? = null
        try {
            bitmap = BitmapDecoder.decode(bytes, sampleSize)
            bitmap.setDensity(2880)
            return bitmap
        } catch (e: RsError) {
            if (e.id == "outOfMemory") {
                bitmap?.dispose()
                throw e
            }
            bitmap?.dispose()
            fileLoader?.deleteCachedFile()
            throw e
        } finally {
            fileLoader?.close()
        }
    }

    /**
     * Rejects a photo with a non-positive side, then decodes the mask at a sample size computed
     * for the photo's size and resizes it to exactly the photo's width and height.
     */
    private fun renderMask(photo: RsBitmap, maskBytes: ByteArray): RsBitmap? {
        val landscapeLocalPath = landscapeViewInfo.landscapeInfo.localPath
        if (photo.width <= 0 || photo.height <= 0) {
            throw IllegalStateException("Unexpected bitmap dimensions, width=" + photo.width + ", height=" + photo.height + ", landscapeLocalPath=" + landscapeLocalPath)
        }

        val mask = decodeBitmap(
            maskBytes,
            SampleSizeCalculator.computeSampleSizeFor(maskBytes, photo.width, photo.height)
        ) ?: return null
        mask.resize(photo.width, photo.height, 0)
        val maskBlurRadius = landscapeViewInfo.manifest.maskBlurRadius
        // A NaN or non-positive radius skips the blur. The manifest radius is scaled, so 0.5 gives
        // 0.5 * 24 + 1 = 13, passed as 13.
        if (!java.lang.Float.isNaN(maskBlurRadius) && maskBlurRadius > 0.0f) {
            val blurRadius = maskBlurRadius * 24.0f + 1.0f
            val maskBlurScale = landscapeViewInfo.manifest.maskBlurScale
            Log.i("PhotoTextureLoadTask.renderLandscapeBitmap() blurRadius=" + blurRadius + ", scale=" + maskBlurScale)
            mask.blur(blurRadius.toInt(), maskBlurScale, 3)
        }

        // A copy is kept because addOutline disposes the mask this method returns.
        if (keepMaskCopy) {
            this.maskBitmap = mask.copy()
        }

        return mask
    }

    private fun setError(message: String?) {
        error = RsError("error", message)
    }

    /**
     * Draws the mask into the photo and disposes the mask. When outline blur is required, a
     * blurred copy is drawn back onto the photo, the photo is disposed and the copy returned, so
     * callers must use the return value, not the argument.
     */
    private fun addOutline(photo: RsBitmap, mask: RsBitmap): RsBitmap {
        mask.prepare()
        photo.draw(mask, 3, 3)
        mask.dispose()
        if (landscapeViewInfo.manifest.isOutlineBlurRequired) {
            val blur = photo.copy()
            blur.blur(2, 1f, 1)
            blur.drawOnto(photo, 1)
            photo.dispose()
            return blur
        }
        return photo
    }

    fun getSampleSize(): Int = sampleSize
    fun getError(): RsError? = error

    /**
     * Frees the result bitmap and the kept mask copy, and both getters then return null until the
     * next load().
     */
    fun release() {
        photoBitmap?.dispose()
        photoBitmap = null
        maskBitmap?.dispose()
        maskBitmap = null
    }

    /**
     * Clears results from any earlier run first. The local maskBitmap holds this attempt's mask
     * and is separate from the kept copy in the field.
     */
    fun load() {
        var maskBitmap: RsBitmap? = null
        photoBitmap = null
        error = null
        this.maskBitmap = null
        sampleSize = 0
        val landscapeViewId = landscapeViewInfo.id
        val photoFileName: String
        val maskFileName: String
        // A view id prefixes the file names: an id x reads x_photo.jpg and x_mask.png.
        if (landscapeViewId != null) {
            photoFileName = "${landscapeViewId}_photo.jpg"
            maskFileName = "${landscapeViewId}_mask.png"
        } else {
            photoFileName = "photo.jpg"
            maskFileName = "mask.png"
        }

        try {
            fileLoader = LandscapeFileReader(landscapeViewInfo.landscapeInfo)
        } catch (e: RsError) {
            setError(e.message)
            return
        }

        if (photoBytes == null) {
            photoBytes = fileLoader?.readFile(photoFileName)
            // A missing photo ends the load with an error, but a missing mask only skips masking.
            if (photoBytes == null) {
                fileLoader?.close()
                setError("Photo-file is not read: $photoFileName")
                return
            }
        }
        if (maskBytes == null) {
            maskBytes = fileLoader?.readFile(maskFileName)
        }

        val photoBytes = this.photoBytes ?: throw IllegalStateException("Required value was null.")
        // Starting at 4, the attempts run at 4, 8 and 16, and a fourth out-of-memory makes it 32,
        // which ends the loop.
        sampleSize = SampleSizeCalculator.computeSampleSize(photoBytes)
        // On out-of-memory the decoding is retried with a doubled sample size
        while (sampleSize <= 16) {
            var photo: RsBitmap? = null
            try {
                photo = decodeBitmap(photoBytes, sampleSize)
                if (photo == null) {
                    CrashlyticsFacade.recordException(IllegalStateException("Can't load bitmap"))
                    setError("Can't load landscape")
                    return
                }
                val mb = maskBytes
                if (mb != null) {
                    maskBitmap = renderMask(photo, mb)
                    if (maskBitmap != null) {
                        Log.i("Photo w=" + photo.width + " h=" + photo.height)
                        Log.i("Mask w=" + maskBitmap.width + " h=" + maskBitmap.height)
                        // photo is reassigned because addOutline may dispose its argument and
                        // return a different bitmap.
                        photo = addOutline(photo, maskBitmap)
                        photo.fill(fillColor)
                    }
                }
                photoBitmap = photo
                break
            } catch (e: RsError) {
                if (e.id == "outOfMemory") {
                    photo?.dispose()
                    maskBitmap?.dispose()
                    sampleSize *= 2
                } else {
                    setError(e.message)
                    return
                }
            }
        }


        // Reached only when every attempt ran out of memory.
        if (sampleSize > 16) {
            setError("Sample size greater than 16")
            return
        }

        val photo = this.photoBitmap
        if (photo == null) {
            CrashlyticsFacade.setInt("sampleSize", sampleSize)
            throw IllegalStateException("photo is null")
        }
        // Zeroes the first width * bytesPerPixel bytes of the pixel buffer, so a width of 1024 at
        // 4 bytes per pixel clears bytes 0 to 4095.
        if (clearPixels) {
            val pixels = photo.getPixels() ?: throw IllegalStateException("Required value was null.")
            val size = photo.width * photo.bytesPerPixel
            for (i in 0..<size) {
                pixels[i] = 0.toByte()
            }
        }

        // The callback runs synchronously on the thread that called load().
        onLoaded?.invoke(photo)
    }

    fun setOnLoaded(callback: ((RsBitmap) -> Unit)?) {
        onLoaded = callback
    }

    fun setClearPixels(value: Boolean) {
        clearPixels = value
    }

    fun setKeepMaskCopy(value: Boolean) {
        keepMaskCopy = value
    }

    fun getPhotoBitmap(): RsBitmap? = photoBitmap

    fun getMaskBitmap(): RsBitmap? = maskBitmap

    companion object {
    }
}
