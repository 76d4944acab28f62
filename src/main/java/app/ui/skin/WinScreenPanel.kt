/*
 * Action panel that stays visible only when the base actions allow it, the screen time is 0 and
 * the view's display mode is not 2; visibility changes invalidate the screen.
 */
package app.ui.skin

import app.tablet.LandscapeHud
import app.ui.scheme.LandscapeGlView

class WinScreenPanel(private val winScreen: LandscapeHud) : LandscapeActionsBase(winScreen) {
    private fun getLandscapeTask(): LandscapeGlView {
        return winScreen.view
    }

    override fun updateVisibility() {
        super.updateVisibility()
        setVisible(isVisible() && winScreen.getTime() == 0 && getLandscapeTask().getDisplayMode() != 2)
    }

    @Suppress("INAPPLICABLE_JVM_NAME")
    @JvmName("assignVisible")
    override fun setVisible(value: Boolean) {
        if (isVisible() == value) return
        super.setVisible(value)
        getScreen().invalidate()
    }

    @Suppress("INAPPLICABLE_JVM_NAME")
    @JvmName("readVisible")
    override fun isVisible(): Boolean {
        return super.isVisible()
    }

    companion object
}
