/*
 * Event with type "rsControl" that holds the control it reports on.
 */
package app.ui.button

import rs.lib.mp.event.Event

class ControlEvent(private val control: BaseController) : Event("rsControl")
