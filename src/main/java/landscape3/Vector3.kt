/*
 * Mutable 3D point whose coordinates start as NaN until set; ofXZ leaves y as NaN.
 */
package landscape3

class Vector3 {
    var x = Float.NaN
    var y = Float.NaN
    var z = Float.NaN
    private var depth = Float.NaN

    companion object {
        fun of(x: Float, y: Float, z: Float): Vector3 {
            val result = Vector3()
            result.x = x
            result.y = y
            result.z = z
            return result
        }

        fun ofXZ(x: Float, z: Float): Vector3 {
            val result = Vector3()
            result.x = x
            result.z = z
            return result
        }
    }
}
