package gl

import shading.ShaderDefines

/**
 * A GL program made from one shader source file and its defines; uniforms are kept by name until
 * drawn.
 */
class ShaderProgram(val path: String, val defines: ShaderDefines) {
    val uniforms = HashMap<String, FloatArray>()
    var isReleased = false
        private set

    fun use() {
        GlDevice.useProgram(path)
    }

    fun setUniformMatrix(name: String, matrix: FloatArray, count: Int) {
        uniforms[name] = matrix.copyOf(16 * count)
    }

    fun setUniform4fv(name: String, value: FloatArray, count: Int) {
        uniforms[name] = value.copyOf(4 * count)
    }

    fun release() {
        isReleased = true
    }

    /**
     * The macros the program was loaded with
     */
    var macros: Set<String> = emptySet()

    fun setUniform(name: String, value: FloatArray, count: Int) {
        uniforms[name] = value.copyOf(4 * count)
    }

    fun setUniformVec2(name: String, value: FloatArray, count: Int) {
        uniforms[name] = value.copyOf(2 * count)
    }

    fun setUniform1f(name: String, value: Float) {
        uniforms[name] = floatArrayOf(value)
    }

    fun setUniform3fv(name: String, value: FloatArray, count: Int) {
        uniforms[name] = value.copyOf(3 * count)
    }
}
