/*
 * Layout resource ids for a list footer's progress and error rows.
 */
package layouts

import yo.app.R

object FooterLayouts {
    @JvmField
    val progressLayout = R.layout.footer_progress

    @JvmField
    val errorLayout = R.layout.footer_error
}
