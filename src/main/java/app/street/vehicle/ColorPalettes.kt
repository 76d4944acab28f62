package app.street.vehicle

/**
 * Body colours the street vehicles pick from, one palette per model.
 */
class ColorPalettes {
    fun sportColors(): IntArray = intArrayOf(0xb71c1c, 0x1a237e, 0xf9a825, 0x212121, 0xeeeeee)

    fun pobedaColors(): IntArray = intArrayOf(0x37474f, 0x4e342e, 0x1b5e20, 0x263238, 0x8d6e63)

    fun taxiColors(): IntArray = intArrayOf(0xeeeeee, 0x90a4ae, 0x283593, 0x2e7d32, 0x6d4c41)

    fun wvColors(): IntArray = intArrayOf(0x29b6f6, 0xffca28, 0xef5350, 0x66bb6a, 0xf5f5f5)

    companion object {
        val instance = ColorPalettes()
    }
}
