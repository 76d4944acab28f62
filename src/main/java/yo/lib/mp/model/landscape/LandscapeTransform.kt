package yo.lib.mp.model.landscape

import geom.Vector2

/**
 * Where a landscape view sits on the screen: the [scale] of its picture and the [pan] of the
 * picture from its place at the bottom centre, px.
 */
class LandscapeTransform() {
    val pan = Vector2()
    var scale = 1f

    constructor(other: LandscapeTransform) : this() {
        assign(other)
    }

    fun assign(other: LandscapeTransform) {
        pan.set(other.pan)
        scale = other.scale
    }

    fun copy(): LandscapeTransform = LandscapeTransform(this)

    override fun toString(): String = "scale=$scale, pan=${pan.x},${pan.y}"
}
