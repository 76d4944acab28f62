package image

/**
 * An encoded image (a picked photo or a sky mask) as its file bytes; -1 stands for an unknown
 * width or height.
 */
class ImageData(val bytes: ByteArray, val width: Int, val height: Int) {
    enum class Format {
        JPEG,
        PNG
    }
}
