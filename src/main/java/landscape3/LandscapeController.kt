package landscape3

import core.Platform
import landscapecontext.LandscapeContext
import rs.lib.mp.event.ObjectEventListener
import yo.lib.mp.model.YoModel

/**
 * Drives the landscapes of a nest for one host (the app window, the live wallpaper): from
 * [attach] to [detach] it is told of each landscape the nest puts in place and of the one it
 * takes away.
 */
abstract class LandscapeController(val nest: LandscapeNest, val context: LandscapeContext) {
    var landscape: Landscape? = null
        private set

    private val changeListener = ObjectEventListener<Any?> { value ->
        val change = value as LandscapeChange
        change.previous?.let { onLandscapeUnset(it) }
        val current = change.current ?: return@ObjectEventListener
        landscape = current
        onLandscapeOpening(current)
    }

    private val optionsListener = ObjectEventListener<Any?> { beforeOptionsApply() }

    open fun attach(landscape: Landscape) {
        this.landscape = landscape
        nest.changeDispatcher.add(changeListener)
        beforeOptionsApply()
        // A changed option reaches the running landscape too; the listener is added and removed on
        // the main thread, where the options announce their changes.
        Platform.mainThread().post { YoModel.options.onChange.add(optionsListener) }
        onLandscapeOpening(landscape)
    }

    open fun detach() {
        nest.changeDispatcher.remove(changeListener)
        Platform.mainThread().post { YoModel.options.onChange.remove(optionsListener) }
        landscape?.let { onLandscapeUnset(it) }
        landscape = null
    }

    protected open fun onLandscapeOpening(landscape: Landscape) {
    }

    protected open fun onLandscapeUnset(oldLandscape: Landscape) {
    }

    /**
     * Applies the app's options that the landscape shows to the nest's context
     */
    open fun beforeOptionsApply() {
    }

    /**
     * What moves the active landscape: the device's tilt in the app, the scroll in the wallpaper
     */
    abstract fun getActiveLandscape(): Any
}
