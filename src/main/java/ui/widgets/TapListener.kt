package ui.widgets

import geom.Vector2
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.RsEvent

/**
Detects a quick tap (no drag between down and up).
 */
class TapListener {

	abstract class Handler {
		abstract fun handle(e: RsEvent)
	}

	fun interface Handler2 {
		fun handle(e: RsEvent)
	}

	private lateinit var dob: DisplayObject
	private lateinit var handler: Handler2
	private var downPoint: Vector2? = null
	private var cancelled = false

	private var listening = false

	@JvmField
	var enabled = true

	private val motionListener = object : ObjectEventListener<RsEvent> {
		override fun onEvent(value: RsEvent) {
			onMotion(value)
		}
	}

	/**
	 * Every motion event is marked handled; only an undragged release of an enabled listener
	 * clears it before calling the handler.
	 */
	private fun onMotion(e: RsEvent) {
		e.handled = true
		when (e.type) {
			// down
			0 -> {
				downPoint = Vector2(e.x, e.y)
				cancelled = false
			}
			// move
			2 -> {
				// Any drag between down and up cancels the tap until the next down.
				if (e.isDragged) cancelled = true
			}
			// up
			1 -> {
				downPoint = null
				// A disabled listener leaves the event handled and calls no handler.
				if (cancelled || !enabled) return
				e.handled = false
				callHandler(e)
			}
		}
	}

	private fun callHandler(e: RsEvent) {
		handler.handle(e)
	}

	fun attach(dob: DisplayObject, handler: Handler2) {
		this.dob = dob
		dob.onMotion.add(motionListener)
		this.handler = handler
		listening = true
	}

	val isAttached: Boolean
		get() = listening

	/**
	 * Removes the listener and clears the attached flag.
	 */
	fun detach() {
		if (!listening) throw RuntimeException("TapListener is not added yet")
		dob.onMotion.remove(motionListener)
		listening = false
	}
}
