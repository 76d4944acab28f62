package gl

/**
 * A vertex buffer: interleaved attributes, each (component count, GL data type), drawn as
 * triangles through the GL device.
 */
class SpriteBatch {
    val attributes = ArrayList<Pair<Int, Int>>()
    private var indices: ShortArray? = null
    var isDisposed = false
        private set

    /**
     * GL primitive the vertices make, e.g. 4 triangles, 6 a triangle fan.
     */
    var primitiveType = 4
        private set

    fun setPrimitiveType(value: Int) {
        primitiveType = value
    }

    fun setIndices(value: ShortArray) {
        indices = value
    }

    /**
     * Draws vertexCount vertices of half-float data laid out by the attributes.
     */
    fun draw(data: ShortArray, vertexCount: Int) {
        if (isDisposed) return
        GlDevice.draw(vertexCount)
    }

    /**
     * Draws vertexCount vertices of float data, through indices when given.
     */
    fun draw(data: FloatArray, indices: ShortArray?, vertexCount: Int) {
        if (isDisposed) return
        GlDevice.draw(indices?.size ?: vertexCount)
    }

    fun dispose() {
        isDisposed = true
        indices = null
    }
}
