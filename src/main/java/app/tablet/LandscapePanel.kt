/*
 * Switches the panel's content on and off with the window's landscape-hidden state. Landscape
 * changes and info changes both call refreshHidden. refreshHidden reads the state on the model
 * thread and posts it to the window's thread, where setHidden applies it only when it changes.
 */
package app.tablet

import app.ui.scheme.LandscapeGlView
import core.Platform

class LandscapePanel(screen: LandscapeHud) : app.ui.skin.LandscapePanel(screen.landscapeController.nest) {
    private var screen: LandscapeGlView
    /**
     * Starts true, so the content is first activated when a refresh reports the landscape as not
     * hidden.
     */
    private var hidden2 = true
    private val landscapeChangeListener2: () -> Unit
    private val infoChangeListener: () -> Unit
    private var typeName = "AppLandscapePanel"

    init {
        this.screen = screen.view
        landscapeChangeListener2 = {
            refreshHidden()
        }
        infoChangeListener = {
            refreshHidden()
        }
    }

    override fun doStageAdded() {
        super.doStageAdded()
        Platform.modelThreadController.post {
            screen.window.landscapeChange.add(landscapeChangeListener2)
            screen.window.infoChange.add(infoChangeListener)
            refreshHidden()
        }
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        Platform.modelThreadController.post {
            screen.window.landscapeChange.remove(landscapeChangeListener2)
            screen.window.infoChange.remove(infoChangeListener)
        }
    }


    private fun refreshHidden() {
        // Read here on the model thread; only the captured value is passed to setHidden.
        val hidden = screen.window.isLandscapeHidden()
        screen.window.threadController.post {
            setHidden(hidden)
        }
    }

    private fun setHidden(hidden: Boolean) {
        if (hidden2 == hidden) return
        hidden2 = hidden
        validateHidden()
    }

    private fun validateHidden() {
        content.setActive(!hidden2)
    }

    override fun getTypeName(): String {
        return typeName
    }

    companion object
}
