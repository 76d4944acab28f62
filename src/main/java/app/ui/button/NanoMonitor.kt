package app.ui.button

/**
 * The small text button in the HUD corner, skinned by the "NanoMonitor" style.
 */
class NanoMonitor : TextButton() {
    init {
        styleName = "NanoMonitor"
    }
}
