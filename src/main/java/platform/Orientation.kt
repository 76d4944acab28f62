package platform

import android.content.res.Configuration
import core.AppHolder

/**
 * The screen's orientation as Android reports it.
 */
object Orientation {
    /**
     * Configuration.ORIENTATION_PORTRAIT or ORIENTATION_LANDSCAPE; -1 while Android does not know.
     */
    @JvmStatic
    fun current(): Int {
        val orientation = AppHolder.getContext().resources.configuration.orientation
        return if (orientation == Configuration.ORIENTATION_UNDEFINED) -1 else orientation
    }
}
