package units

import core.AppHolder
import kotlin.math.roundToInt

object Units {
    /**
     * Pixels of the screen for [dp] density-independent pixels
     */
    @JvmStatic
    fun dpToPx(dp: Float): Int = (dp * AppHolder.getContext().resources.displayMetrics.density).roundToInt()
}
