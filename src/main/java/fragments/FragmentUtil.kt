/*
 * Removes a tagged fragment immediately; a missing tag does nothing.
 */
package fragments

import androidx.fragment.app.FragmentManager

object FragmentUtil {
    fun removeByTag(fm: FragmentManager, tag: String) {
        val fragment = fm.findFragmentByTag(tag) ?: return
        fm.beginTransaction().remove(fragment).commitNow()
    }
}
