/*
 * Gives Java code the thumbnail size's dimension resource id as a field.
 */
package res

import yo.app.R

object DimenIds {
    @JvmField
    val landscapeThumbnailSize = R.dimen.landscape_thumbnail_size
}
