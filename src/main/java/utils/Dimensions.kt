package utils

import android.content.Context
import kotlin.math.roundToInt

/**
 * [dp] density-independent pixels in pixels of this context's display.
 */
fun Context.dpToPx(dp: Int): Int = (dp * resources.displayMetrics.density).roundToInt()
