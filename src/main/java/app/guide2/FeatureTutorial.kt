/*
 * Shared base that builds one native dialog per guide and routes its three buttons to subclass
 * hooks. It shows the dialog on launch and dismisses it when the guide finishes.
 */
package app.guide2

import i18n.Localizer

/**
 * Base class for dialogs announcing new features.
 */
abstract class FeatureTutorial(host: GuideHost) : TimedGuide(host) {
    val dialog by lazy {
        val d = host.getWindow().nativeUi.createDialog()
        d.setPrimaryAction { onPrimaryAction() }
        d.setSecondaryAction { onSecondaryAction() }
        d.setTertiaryAction { onTertiaryAction() }
        d
    }

    /**
     * Reading dialog here forces its lazy creation during construction. Subclass init blocks run
     * afterwards, so any primaryText they set replaces this default.
     */
    init {
        dialog.tag = Localizer.localize("New")
        dialog.primaryText = Localizer.localize("Try")
    }

    override fun doLaunch() {
        dialog.show()
    }

    override fun doFinish() {
        super.doFinish()
        dialog.dismiss()
    }

    protected abstract fun onTertiaryAction()

    protected abstract fun onPrimaryAction()

    abstract fun onSecondaryAction()
}
