/*
 * Event a badge dispatches when its readiness changes; it carries that badge.
 */
package app.base2

import rs.lib.mp.event.Event

class BadgeEvent(val badge: BaseScreen) : Event("badge")
