package rs.lib.mp.pixi

/**
 * The display tree's 2x3 affine matrices (row-major, in 3x3 arrays) and the 4x4 matrices GL takes.
 */
object MatrixMath {
    fun create(): FloatArray = BoolCallback.identityMatrix()

    /**
     * The affine matrix as a row-major 4x4 that leaves z alone.
     */
    fun toMatrix4(m: FloatArray, out: FloatArray) {
        out.fill(0f)
        out[0] = m[0]
        out[1] = m[1]
        out[3] = m[2]
        out[4] = m[3]
        out[5] = m[4]
        out[7] = m[5]
        out[10] = 1f
        out[15] = 1f
    }

    fun transpose(out: FloatArray, outOffset: Int, m: FloatArray, mOffset: Int) {
        for (i in 0 until 4) {
            for (j in 0 until 4) {
                out[outOffset + j * 4 + i] = m[mOffset + i * 4 + j]
            }
        }
    }

    /**
     * out = a * b, column-major as GL reads them. out must not be a or b.
     */
    fun multiply(out: FloatArray, a: FloatArray, b: FloatArray) {
        for (c in 0 until 4) {
            for (r in 0 until 4) {
                var sum = 0f
                for (k in 0 until 4) sum += a[k * 4 + r] * b[c * 4 + k]
                out[c * 4 + r] = sum
            }
        }
    }
}
