/*
 * Builds the weather part of a location screen as a fragment showing, in one text view, the
 * provider names of the location's current weather and forecast.
 */
package app.melvabex

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import i18n.Localizer
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfoCache
import yo.lib.mp.model.weather.WeatherManager

/**
 * The weather part of the location screen.
 */
object WeatherFragments {
    /**
     * Uses the same argument key that LocationArguments.fromBundle reads.
     */
    fun create(locationId: String): Fragment {
        val fragment = ProvidersFragment()
        val args = Bundle()
        args.putString("extra_location_id", locationId)
        fragment.arguments = args
        return fragment
    }

    /**
     * The providers of the location's current weather and forecast.
     */
    class ProvidersFragment : Fragment() {
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
            // Throws if the fragment was built without the location argument that create puts in.
            val locationId = checkNotNull(requireArguments().getString("extra_location_id"))
            val info = LocationInfoCache.get(YoModel.locationManager.resolveCityId(locationId))
            val view = TextView(requireContext())
            // One line per request id, as "title: provider"; a provider with no name leaves the
            // part after the colon empty.
            view.text = listOf("current" to "Current weather", "forecast" to "Weather forecast").joinToString("\n") { (requestId, title) ->
                Localizer.translate(title) + ": " + (WeatherManager.getProviderName(requestId, info.getProviderId(requestId)) ?: "")
            }
            return view
        }
    }
}
