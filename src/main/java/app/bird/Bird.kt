package app.bird

import birds.BirdSprite
import rs.lib.mp.pixi.DisplayObject

/**
 * One bird of the flock [sprite]: its [type] ("seagull", "crow"), where it flies (z is its height,
 * up to the flock's fly height) and the display object that shows it.
 */
class Bird(val type: String, private val sprite: BirdSprite, private val position: Vector3, private val view: DisplayObject) {
    fun sprite(): BirdSprite = sprite

    fun position(): Vector3 = position

    fun view(): DisplayObject = view
}
