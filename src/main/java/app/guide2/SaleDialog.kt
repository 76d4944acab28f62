/*
 * Shows the sale dialog through the native UI and finishes at once, freeing the host's guide slot.
 */
package app.guide2

class SaleDialog(inspector: GuideHost) : TimedGuide(inspector) {
    override fun doLaunch() {
        window.nativeUi.showSaleDialog()
        finish()
    }
}
