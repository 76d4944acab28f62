package hsv

/**
 * How far a colour may differ from the picked one, per channel (hue, saturation, value), for
 * [tolerance] from 0 to 100; [RangeUtils.apply] fills the bounds.
 */
class ToleranceRange(var tolerance: Int) {
    val mins = FloatArray(3)
    val maxs = FloatArray(3)
}
