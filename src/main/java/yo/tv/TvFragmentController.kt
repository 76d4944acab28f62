package yo.tv

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import i18n.Localizer
import yo.app.R

/**
 * The TV root fragment: holds the landscape screen ([TvFragment]) as its child and the
 * navigation panel beside it, which opens once the main screen is shown.
 */
class TvFragmentController : Fragment() {
    private lateinit var navigation: View
    private var mainScreenShown = false

    val tvFragment: TvFragment
        get() = childFragmentManager.findFragmentById(R.id.tv_content) as TvFragment

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.tv_root_fragment, container, false)
        navigation = view.findViewById(R.id.tv_navigation)
        val landscapes = view.findViewById<Button>(R.id.tv_nav_landscapes)
        landscapes.text = Localizer.get("Landscapes")
        landscapes.setOnClickListener {
            closeNavigation()
            tvFragment.openTvLandscapeOrganizer(null)
        }
        val location = view.findViewById<Button>(R.id.tv_nav_location)
        location.text = Localizer.get("Location")
        location.setOnClickListener {
            closeNavigation()
            tvFragment.detectLocation()
        }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (childFragmentManager.findFragmentById(R.id.tv_content) == null) {
            childFragmentManager.beginTransaction().replace(R.id.tv_content, TvFragment()).commit()
        }
    }

    fun onMainScreenShown() {
        mainScreenShown = true
    }

    /**
     * Opens the navigation panel and gives it the focus; ignored until the main screen is shown.
     */
    fun openNavigation() {
        if (!mainScreenShown) return
        navigation.visibility = View.VISIBLE
        navigation.requestFocus()
    }

    private fun closeNavigation() {
        navigation.visibility = View.GONE
    }

    /**
     * Without a fixed home the location is detected, and asked for when found.
     */
    fun handleNoFixedHome() {
        tvFragment.detectLocation()
    }

    fun handleFixedHome() {
        openNavigation()
    }
}
