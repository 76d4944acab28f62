/*
 * Builds the screen that asks the user to confirm the location found from the IP address. It finds
 * the onboarding controller through MainActivity and shows the title of the cached location for
 * the controller's IP location. The Yes button calls the controller's onConfirmationOk and the No
 * button calls onConfirmationNo.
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
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCache
import app.host.BackHandlingFragment

class ConfirmationFragment : BackHandlingFragment() {
    init {
        logTag = "ConfirmationFragment"
    }

    override val isEnabled: Boolean
        get() = false

    private fun onOkClicked(owner: LocationOnboardingController, it: View?) {
        owner.onConfirmationOk()
    }

    private fun onNoClicked(owner: LocationOnboardingController, it: View?) {
        owner.onConfirmationNo()
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view: View = inflater.inflate(R.layout.ip_location_confirmation_fragment, container, false)
        val activity: MainActivity = getActivity() as MainActivity
        // The controller must already be attached to the activity when this view is built; if it
        // is missing, building the view throws.
        val owner: LocationOnboardingController = activity.getOnboarding() ?: throw IllegalStateException("Required value was null.")
        val button: Button = view.findViewById(R.id.right_button)
        button.setActivated(true)
        button.setText(Localizer.get("Yes"))
        button.setOnClickListener {
            onOkClicked(owner, it)
        }
        val lb: Button = view.findViewById(R.id.left_button)
        lb.setText(Localizer.get("No"))
        lb.setOnClickListener {
            onNoClicked(owner, it)
        }
        val topText: TextView = view.findViewById(R.id.top_text)
        // The controller shows this fragment only after its ipLocation is set, so a null here
        // throws rather than leaving the title empty.
        val ipLocationInfo: LocationInfo = owner.getIpLocation() ?: throw NullPointerException("ipLocationInfo is null")
        // The title comes from LocationInfoCache, looked up by the resolved city id, not from the
        // IP location object itself.
        topText.setText(LocationInfoCache.get(ipLocationInfo.resolveCityId()).formatTitle())

        val bottomText: TextView = view.findViewById(R.id.bottom_text)
        bottomText.setText(Localizer.get("Is this your location?"))
        return view
    }

}
