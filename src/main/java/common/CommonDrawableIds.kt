/*
 * Drawable resource ids exposed as static fields for Java callers.
 */
package common

import yo.app.R

object CommonDrawableIds {
    @JvmField
    val targetIcon = R.drawable.ic_target
    @JvmField
    val recentIcon = R.drawable.ic_recent
    @JvmField
    val airportIcon = R.drawable.ic_airport
}
