package platform

import android.content.Intent
import android.provider.Settings

/**
 * Android settings the app asks for by intent, and the keys of the app's own switches.
 */
class PlatformSettings {
    companion object {
        /**
         * The preference key of the switch that lets the user browse landscapes.
         */
        @JvmStatic
        fun getBrowseFlag(): String = "browse_enabled"

        /**
         * Android's location settings, where the user turns location on.
         */
        @JvmStatic
        fun createIntent(): Intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)

        /**
         * Asks the user to pick a folder that the app may read and write.
         */
        @JvmStatic
        fun createStorageAccessIntent(): Intent =
            Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).addFlags(
                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                    Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
            )

        /**
         * Copies the launch arguments of one intent onto another: its action, its data (a link or
         * a file) and its extras.
         */
        @JvmStatic
        fun copyExtras(from: Intent, to: Intent) {
            to.action = from.action
            to.data = from.data
            val extras = from.extras ?: return
            to.putExtras(extras)
        }
    }
}
