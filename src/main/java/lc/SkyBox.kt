package lc

import rs.lib.mp.event.Event
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayContainer
import skyrender.SkyRenderer

/**
 * One part of a [Sky]. Changes of the sky's renderer reach [onModelChanged]; after [invalidate]
 * the box redraws itself ([applyUpdate]) on the next frame. It is shown while on stage.
 */
abstract class SkyBox(val sky: Sky) : DisplayContainer() {
    val skyRenderer: SkyRenderer
        get() = sky.skyRenderer

    val model: Sky
        get() = sky

    private var invalid = false

    private val changeListener = object : ObjectEventListener<Event> {
        override fun onEvent(value: Event) {
            onModelChanged(value)
        }
    }

    fun invalidate() {
        invalid = true
    }

    protected abstract fun onModelChanged(e: Event)

    protected abstract fun applyUpdate()

    protected open fun onVisibilityChanged(newValue: Boolean) {}

    override fun frameUpdate(time: Long) {
        super.frameUpdate(time)
        if (!invalid) return
        invalid = false
        applyUpdate()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        skyRenderer.onChange.add(changeListener)
        onVisibilityChanged(true)
    }

    override fun doStageRemoved() {
        skyRenderer.onChange.remove(changeListener)
        onVisibilityChanged(false)
        super.doStageRemoved()
    }
}
