/*
 * Tints a progress bar's indeterminate animation with one colour resource, resolved against the
 * bar's own context.
 */
package ui

import android.content.res.ColorStateList
import android.widget.ProgressBar
import androidx.core.content.ContextCompat

object ProgressBarTint {
    fun setColor(progressBar: ProgressBar, colorResId: Int) {
        progressBar.indeterminateTintList = ColorStateList.valueOf(ContextCompat.getColor(progressBar.context, colorResId))
    }
}
