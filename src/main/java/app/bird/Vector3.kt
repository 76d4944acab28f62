/*
 * A mutable three-component float vector. add, normalize and scale change this vector in place,
 * while copy and minus return new ones, so a caller that needs the old value must copy first.
 */
package app.bird

class Vector3(var x: Float = 0f, var y: Float = 0f, var z: Float = 0f) {
    fun add(vec: Vector3) {
        x += vec.x
        y += vec.y
        z += vec.z
    }

    fun copy(): Vector3 {
        return Vector3(x, y, z)
    }

    fun dot(vec: Vector3): Float {
        return x * vec.x + y * vec.y + z * vec.z
    }

    fun length(): Float {
        return Math.sqrt((x * x + y * y + z * z).toDouble()).toFloat()
    }

    fun lengthSquared(): Float {
        return x * x + y * y + z * z
    }

    /**
     * For a zero-length vector each division is 0/0, which leaves every component NaN.
     */
    fun normalize() {
        val len = length()
        x /= len
        y /= len
        z /= len
    }

    fun scale(scalar: Float) {
        x *= scalar
        y *= scalar
        z *= scalar
    }

    operator fun minus(vec: Vector3): Vector3 {
        return Vector3(x - vec.x, y - vec.y, z - vec.z)
    }

    override fun toString(): String {
        return "x=$x, y=$y, z=$z"
    }
}
