package app.onboarding

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import yo.app.R
import yo.ui.YoFragment

/**
 * Placeholder shown while detection runs. The controller's onBackPressed handles back presses for
 * it.
 */
class LoadingFragment : YoFragment() {
    init {
        setLogTag("LoadingFragment")
    }

    override fun isEnabled(): Boolean {
        return false
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view: View = inflater.inflate(R.layout.loading_fragment, container, false)
        return view
    }
}
