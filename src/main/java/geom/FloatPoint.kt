package geom

/**
 * A value at a time (GMT or local milliseconds).
 */
class FloatPoint(@JvmField var time: Long, @JvmField var value: Float) {
    override fun toString(): String {
        return "time=$time, value=$value"
    }
}
