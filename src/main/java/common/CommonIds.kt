/*
 * View ids from the app's resources, gathered under short names for shared code.
 */
package common

import yo.app.R

object CommonIds {
    val property_view = R.id.property_view
    val toggle = R.id.toggle
    val title = R.id.title
    val summary = R.id.summary
    val progress_text = R.id.progress_text
    val cancel_button = R.id.cancel_button
}
