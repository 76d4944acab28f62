package gl

import rs.lib.mp.pixi.MpPixiRenderer
import shading.ShaderDefines

/**
 * Shares one program per shader file among the renderer's drawables, counting its users.
 */
class ShaderManager {
    private val programs = HashMap<String, ShaderProgram>()
    private val users = HashMap<String, Int>()

    fun requestShader(renderer: MpPixiRenderer, path: String): ShaderProgram = createShader(renderer, path, ShaderDefines.none())

    /**
     * One program per file and set of defines.
     */
    fun createShader(renderer: MpPixiRenderer, path: String, defines: ShaderDefines): ShaderProgram {
        val key = defines.header() + path
        users[key] = (users[key] ?: 0) + 1
        return programs.getOrPut(key) { ShaderProgram(path, defines) }
    }

    /**
     * With dispose, the program is released once its last user lets it go.
     */
    fun release(shader: ShaderProgram?, dispose: Boolean) {
        shader ?: return
        val key = shader.defines.header() + shader.path
        val n = (users[key] ?: 1) - 1
        users[key] = n
        if (n <= 0 && dispose) {
            programs.remove(key)
            users.remove(key)
            shader.release()
        }
    }

    /**
     * The program of the file with [macros] defined.
     */
    fun load(renderer: MpPixiRenderer, path: String, macros: Set<String>): ShaderProgram =
        createShader(renderer, path, ShaderDefines.of(*macros.toTypedArray())).also { it.macros = macros }
}
