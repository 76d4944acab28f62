/*
 * Layout resource ids as static fields for Java callers.
 */
package res

import yo.app.R

object Layouts {
    @JvmField
    val debugDialog = R.layout.debug_dialog

    @JvmField
    val debugDialogItem = R.layout.debug_dialog_item

    @JvmField
    val alertCheckbox = R.layout.alert_checkbox

    @JvmField
    val activity_landscape_card = R.layout.activity_landscape_card
}
