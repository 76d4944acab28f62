package gl

import android.opengl.GLES20
import core.Log

/**
 * Entry to the GL device for the renderer: clears, error checks and the pixel types textures use.
 */
object GlHelper {
    private const val GL_HALF_FLOAT = 0x140B

    fun init() {
        GlDevice.getError()
    }

    fun clear(color: Int) {
        GlDevice.clear(color)
    }

    /**
     * Clears the bound target to the colour, components 0..1.
     */
    fun glClearColor(r: Float, g: Float, b: Float, a: Float) {
        GlDevice.clear(((a * 255).toInt() shl 24) or ((r * 255).toInt() shl 16) or ((g * 255).toInt() shl 8) or (b * 255).toInt())
    }

    fun log(message: String) {
        Log.info(message)
    }

    fun checkError(where: String) {
        val error = GlDevice.getError()
        if (error != GLES20.GL_NO_ERROR) Log.e("GL error $error, $where")
    }

    /**
     * Vertex data are half floats, 16 bits each.
     */
    fun vertexDataType(): Int = GL_HALF_FLOAT

    fun getFloatType(): Int = GLES20.GL_FLOAT

    fun defaultPixelType(): Int = GLES20.GL_UNSIGNED_BYTE

    fun fallbackPixelType(): Int = GLES20.GL_UNSIGNED_BYTE
}
