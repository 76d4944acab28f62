package platform

import android.content.Intent

class PlatformSettings {
    companion object {
        /**
         * Copies the extras of one intent into another; nothing when the source has none.
         */
        fun copyExtras(from: Intent, to: Intent) {
            val extras = from.extras ?: return
            to.putExtras(extras)
        }
    }
}
