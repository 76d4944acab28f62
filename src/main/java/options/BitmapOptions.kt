package options

/**
 * Options an atlas image is loaded with; count is its sample count.
 */
class BitmapOptions(private val count: Int) {
    fun count(): Int = count
}
