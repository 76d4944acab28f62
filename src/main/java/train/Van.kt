/*
 * Base for each car of a Train. Vans are laid out by Train.addVan and are non-interactive, so they
 * get motion events only when Train forwards them.
 */
package train

import landscape.LandscapeItem
import landscape3.LandscapeView
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject

abstract class Van : LandscapeItem {

    val train : Train
    var length = 0f

    constructor(train: Train, landscapeView: LandscapeView, dob : DisplayObject) : super(landscapeView, dob) {
        this.train = train
        isInteractive = false
    }

    /**
     * Sets scaleX to minus train.directionSign on every descendant whose data is "mirror".
     */
    private fun applyMirror(dob: DisplayContainer) {
        for (child in dob.children) {
            if (child.data == "mirror") {
                child.scaleX = -train.directionSign.toFloat()
            }
            if (child is DisplayContainer) {
                applyMirror(child)
            }
        }
    }

    fun mirrorSprites() {
        applyMirror(container)
    }

    fun refreshMirror() {
        applyMirror(container)
    }
}
