package yo.activity.guide

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

/**
 * Scroll listener of a landscape row in the fragment's category list.
 */
class LandscapesScrollListener(private val fragment: Fragment) : RecyclerView.OnScrollListener()
