package yo.host.ui.options

import android.content.Context
import android.util.AttributeSet
import androidx.preference.ListPreference

/**
 * The list preference of the settings screens, bound by the settings fragment to a select item.
 */
class CustomListPreference @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ListPreference(context, attrs)
