package textsize

import android.content.res.Resources

/** Picks a temperature text size in dp that fits [temperature] into a widget [scale] pixels wide. */
class TextSizeCalculator {
    @JvmField
    var temperature: String = ""

    @JvmField
    var scale: Int = 0

    private var chars = 1

    fun prepare() {
        chars = temperature.length.coerceAtLeast(1)
    }

    fun build(): Int = (scale / Resources.getSystem().displayMetrics.density).toInt() / (chars + 1)
}
