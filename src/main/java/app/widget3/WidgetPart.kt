/*
 * Base class for widget pieces driven by a WidgetController. start sets active and calls onStart,
 * while update and stop forward straight to their hooks.
 */
package app.widget3

import android.widget.RemoteViews
import yo.widget.WidgetController

abstract class WidgetPart(protected val host: WidgetController) {
    protected var active = false

    fun update(views: RemoteViews?) {
        onUpdate(views)
    }

    protected abstract fun onStart()
    protected abstract fun onStop()
    protected abstract fun onUpdate(views: RemoteViews?)

    fun start() {
        active = true
        onStart()
    }

    fun stop() {
        onStop()
    }
}
