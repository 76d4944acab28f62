/*
 * Layout resource ids of shared views, under short names.
 */
package common

import yo.app.R

object CommonLayouts {
    val yo_switch = R.layout.yo_switch
    val property_view = R.layout.property_view
    val progress_view = R.layout.progress_view
}
