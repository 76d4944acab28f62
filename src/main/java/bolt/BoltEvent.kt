package bolt

/**
 * A lightning bolt across the sky: [slot] is where it strikes, from -1 (the left edge) to 1 (the
 * right edge).
 */
class Bolt(val id: String, val slot: Float) {
    override fun toString(): String = id
}

/**
 * Tells of a [bolt].
 */
class BoltEvent(val bolt: Bolt)
