/*
 * Holds a LandscapeNest and a counter that keeps it paused until every pause request has been
 * released.
 */
package app.tablet

import landscape3.Landscape
import landscape3.LandscapeNest
import ui.widgets.FlowGroup

abstract class LandscapeNestHolder : FlowGroup() {
    lateinit var landscapeNest: LandscapeNest

    val landscape: Landscape get() = landscapeNest.landscape

    /** Holds the nest still while any pause is requested. */
    val pauseController = PauseController()

    inner class PauseController {
        private var count = 0

        fun requestPause() {
            count++
            landscapeNest.setPlay(false)
        }

        fun releasePause() {
            // Two requests and one release leave count at 1, so play resumes only after the second
            // release.
            count--
            if (count == 0) landscapeNest.setPlay(true)
        }
    }

}
