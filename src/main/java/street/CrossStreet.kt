package street

/**
 * A crossing from the street at depth [y1], where it starts at [x1] and is [width1] wide, to the
 * street at depth [y2] ([x2], [width2]). Walkers go from one street to the other over it.
 */
class CrossStreet(x1: Float, x2: Float, val width1: Float, val width2: Float, val y1: Float, val y2: Float) :
    BaseStreet(x1, x2) {
    private var lifts: List<Lift> = emptyList()

    fun setLifts(value: MutableList<Lift>) {
        lifts = value
    }
}
