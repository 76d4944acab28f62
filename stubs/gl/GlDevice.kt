// Stand-in for the OpenGL ES driver: no GPU here, so it keeps the clears and draw calls it is given.
package gl

object GlDevice {
    var clearCount = 0
        private set
    var lastClearColor = 0
        private set
    var drawCount = 0
        private set

    fun clear(color: Int) {
        clearCount++
        lastClearColor = color
    }

    fun draw(vertexCount: Int) {
        drawCount++
    }

    var program: String? = null
        private set

    fun useProgram(path: String) {
        program = path
    }

    fun getError(): Int = 0

    private var lastFramebuffer = 0

    /**
     * The framebuffer draws go to; 0 is the screen.
     */
    var boundFramebuffer = 0
        private set

    fun createFramebuffer(): Int = ++lastFramebuffer

    fun bindFramebuffer(id: Int) {
        boundFramebuffer = id
    }
}
