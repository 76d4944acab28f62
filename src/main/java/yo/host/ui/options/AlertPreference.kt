/*
 * Keeps the message and the action text in fields. Each setter calls notifyChanged, which makes
 * the preference framework bind the row again, and onBindViewHolder then copies both texts into
 * the alert_preference layout.
 */
package yo.host.ui.options

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import yo.app.R

/**
 * A warning row in a settings screen: a message and an action text; a click runs [clickAction].
 */
class AlertPreference @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    Preference(context, attrs) {
    private var message: CharSequence = ""
    private var actionText: CharSequence = ""

    /**
     * While this is null, a click on the row does nothing.
     */
    var clickAction: (() -> Unit)? = null

    init {
        layoutResource = R.layout.alert_preference
    }

    fun setMessage(value: CharSequence) {
        message = value
        notifyChanged()
    }

    fun setActionText(value: CharSequence) {
        actionText = value
        notifyChanged()
    }

    /**
     * The layout must contain both alert_message and alert_action as TextViews, or the casts fail
     * when the row is bound.
     */
    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        (holder.findViewById(R.id.alert_message) as TextView).text = message
        (holder.findViewById(R.id.alert_action) as TextView).text = actionText
    }

    override fun onClick() {
        clickAction?.invoke()
    }
}
