package app.organizer

import rs.lib.mp.event.MotionSignal

/**
 * What a landscape list hears about its landscapes from outside it: screens to open
 * ([ui.ActivityResultEvent]) and edits made in the editor ([app.landscape.ui.LandscapeEditorResult]).
 */
class LandscapeEvents {
    val onCommand = MotionSignal<Any?>()
    val onLandscapeEdited = MotionSignal<Any?>()

    fun dispose() {
        onCommand.removeAll()
        onLandscapeEdited.removeAll()
    }
}
