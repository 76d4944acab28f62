/*
 * Builds animators over a DisplayObject's alpha, x and y by wrapping each field in an anonymous
 * Property whose get and set read and write that field directly. Alpha goes through
 * PropertyAnimator, while x and y go through CoordinateAnimator. createTween and createYTween only
 * forward to xProperty and yProperty, so each pair returns the same kind of animator for the same
 * field.
 */
package app.animation.props

import animator.CoordinateAnimator
import animator.Property
import animator.PropertyAnimator
import rs.lib.mp.pixi.DisplayObject

object ObjectProperties {

    @JvmStatic
    fun alphaProperty(dob: DisplayObject): PropertyAnimator<DisplayObject, Float> {
        // Each call builds a new anonymous Property, so animators made by separate calls share no
        // accessor object, even for the same DisplayObject.
        return PropertyAnimator.create(dob, object : Property<DisplayObject, Float>("alpha") {
            override fun get(ob: DisplayObject): Float {
                return ob.alpha
            }

            override fun set(ob: DisplayObject, value: Float) {
                ob.alpha = value
            }
        })
    }

    @JvmStatic
    fun xProperty(dob: DisplayObject): CoordinateAnimator<DisplayObject> {
        return CoordinateAnimator.create(dob, object : Property<DisplayObject, Float>("x") {
            override fun get(ob: DisplayObject): Float {
                return ob.x
            }

            override fun set(ob: DisplayObject, value: Float) {
                ob.x = value
            }
        })
    }

    /**
     * Tweens the x of [dob].
     */
    @JvmStatic
    fun createTween(dob: DisplayObject): CoordinateAnimator<DisplayObject> = xProperty(dob)

    /**
     * Forwards to yProperty, the y counterpart of createTween.
     */
    @JvmStatic
    fun createYTween(dob: DisplayObject): CoordinateAnimator<DisplayObject> = yProperty(dob)

    @JvmStatic
    fun yProperty(dob: DisplayObject): CoordinateAnimator<DisplayObject> {
        return CoordinateAnimator.create(dob, object : Property<DisplayObject, Float>("y") {
            override fun get(ob: DisplayObject): Float {
                return ob.y
            }

            override fun set(ob: DisplayObject, value: Float) {
                ob.y = value
            }
        })
    }
}
