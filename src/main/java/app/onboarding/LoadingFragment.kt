/*
 * Shows the loading layout as a placeholder while the onboarding controller waits for a location;
 * it adds no views or listeners of its own.
 */
package app.onboarding

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import yo.app.R
import app.host.BackHandlingFragment

class LoadingFragment : BackHandlingFragment() {
    init {
        logTag = "LoadingFragment"
    }

    override val isEnabled: Boolean
        get() = false

    override fun createView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view: View = inflater.inflate(R.layout.loading_fragment, container, false)
        return view
    }
}
