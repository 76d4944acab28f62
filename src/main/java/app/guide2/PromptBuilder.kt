package app.guide2

import ui.NativeDialog

/**
 * A prompt with a primary and a secondary choice, shown as the platform's [dialog]. The dialog's
 * "Don't show again" box is the remind choice turned round: left clear, the user is reminded.
 */
class PromptBuilder(private val dialog: NativeDialog) {
    var title = ""
    var primaryLabel = ""
    var secondaryLabel = ""

    /**
     * The prompt's picture; the platform dialog shows none.
     */
    var iconName = ""

    /**
     * The platform dialog closes on any of its buttons.
     */
    var closeOnTap = true
    var isCancelable = false
    var primaryListener: () -> Unit = {}
    var secondaryListener: () -> Unit = {}
    var onRemindChanged: () -> Unit = {}

    val isRemindChecked: Boolean
        get() = !dialog.isChecked()

    fun show() {
        dialog.setTitle(title)
        dialog.setPrimaryText(primaryLabel)
        dialog.setSecondaryText(secondaryLabel)
        dialog.setFeatureId("remind")
        dialog.setSecondaryAction { primaryListener() }
        val skip = Runnable {
            onRemindChanged()
            secondaryListener()
        }
        dialog.setTertiaryAction { if (!dialog.isConfirmed() && (isCancelable || dialog.isPostponed())) skip.run() }
        dialog.show()
    }
}
