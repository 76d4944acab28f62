package app.photo

import v5.BitmapNativeImage
import v5.NativeImage

/**
 * The image library that reads photo headers: the native one has no .so here, so the Bitmap-based
 * stand-in does its work.
 */
internal val imageDecoder: NativeImage
    get() = BitmapNativeImage
