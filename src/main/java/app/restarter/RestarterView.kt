/*
 * Attaches the owner to this view as a tag keyed by RestarterKeys.owner.
 */
package app.restarter

import android.view.View
import androidx.savedstate.SavedStateRegistryOwner

fun View.setRestarter(owner: SavedStateRegistryOwner) {
    setTag(RestarterKeys.owner, owner)
}
