/*
 * Bridges a Property to the Tween hooks: start reads the property as the tween's from value, and
 * each tick writes the eased value back.
 */
package animator

import animation.Tween

/**
 * Tweens one float property of an object.
 */
open class PropertyAnimator<T, V : Float>(val ob: T, val property: Property<T, V>) : Tween() {
    override fun getValue(): Float = property.get(ob)

    @Suppress("UNCHECKED_CAST")
    override fun setValue(value: Float) {
        property.set(ob, value as V)
    }

    companion object {
        fun <T, V : Float> create(ob: T, property: Property<T, V>): PropertyAnimator<T, V> = PropertyAnimator(ob, property)
    }
}
