/*
 * Defines the lifecycle every weather item follows. attach stores the inspector, calls createView,
 * adds view to the parent and then calls updateView. detach calls disposeView, then removes view
 * from its required parent. The inspector is set first because subclasses read it when building
 * their views.
 */
package app.weather2

import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject

abstract class WeatherItem {
    private var attached = false
    protected lateinit var inspector: Orientation


    fun attach(inspector: Orientation, parent: DisplayContainer) {
        this.inspector = inspector
        attached = true
        createView()
        parent.addChild(view)
        updateView()
    }

    fun detach() {
        disposeView()
        attached = false
        view.requireParent().removeChild(view)
    }

    open fun applyStyle() {

    }

    val isAttached: Boolean
        get() = attached

    abstract val view: DisplayObject

    abstract fun createView()

    abstract fun disposeView()

    abstract fun updateView()
}
