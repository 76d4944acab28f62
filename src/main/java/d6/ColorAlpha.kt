package d6

/**
 * An RGB colour with its alpha (0..1)
 */
class ColorAlpha(@JvmField var color: Int, @JvmField var alpha: Float) {
    constructor() : this(0, 1f)
}
