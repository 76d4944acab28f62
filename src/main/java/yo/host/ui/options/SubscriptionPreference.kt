/*
 * Shows the subscription offer row, setting its title and summary each time it is bound. While
 * billing reports an unlocked-for-people state without an unlimited subscription, hard-coded text
 * replaces the localized strings.
 */
package yo.host.ui.options

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import i18n.Localizer
import yo.app.R
import yo.lib.mp.model.YoModel

class SubscriptionPreference : Preference {
    private lateinit var titleView: TextView
    private lateinit var summaryView: TextView

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context) : super(context)

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        val view = holder.itemView

        titleView = view.findViewById(R.id.title)
        titleView.text = Localizer.localize("Remove limitations")
        summaryView = view.findViewById(R.id.summary)
        // The summary is built from two localized phrases, each followed by a period.
        val summary = Localizer.localize("No ads") + ". " + Localizer.localize("All landscapes available") + "."
        summaryView.text = Localizer.localize(summary)

        val licenseManager = YoModel.licenseManager
        // Binding throws IllegalStateException if the license manager has no billing model yet.
        val purchaseSession = licenseManager.billingModel ?: throw IllegalStateException("Required value was null.")
        // The override applies only when both conditions hold; a user with an unlimited
        // subscription always sees the localized text.
        if (purchaseSession.isUnlockedForPeople() && !purchaseSession.isUnlimitedSubscribed()) {
            titleView.text = "Временно разблокировано"
            summaryView.text = "Пока не вернется возможность оплаты"
        }
    }
}
