/*
 * First onboarding page: shows why the location is wanted and hands Next to the onboarding
 * controller of the main activity.
 */
package app.onboarding

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import i18n.Localizer
import yo.activity.MainActivity
import yo.app.R
import app.host.BackHandlingFragment

/**
 * First onboarding page: tells why the app asks for the location. Next calls onExplanationNext on
 * the controller, which then asks for the permission.
 */
class ExplanationFragment : BackHandlingFragment() {
    init {
        logTag = "ExplanationFragment"
    }

    override val isEnabled: Boolean
        get() = false

    override fun createView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view: View = inflater.inflate(R.layout.location_explanation_fragment, container, false)
        val activity = requireActivity() as MainActivity
        // Throws if the activity has no onboarding controller, so the page is only meant to be
        // shown while onboarding runs.
        val owner: LocationOnboardingController = checkNotNull(activity.getOnboarding())
        val topText: TextView = view.findViewById(R.id.top_text)
        topText.text = Localizer.get("Show weather for your location")
        val button: Button = view.findViewById(R.id.right_button)
        button.text = Localizer.get("Next")
        // The page itself asks for nothing; the controller's onExplanationNext decides what
        // follows.
        button.setOnClickListener {
            owner.onExplanationNext()
        }
        return view
    }
}
