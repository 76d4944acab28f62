package shading

/**
 * The #define lines put before a shader's source to pick its variant.
 */
class ShaderDefines private constructor(private val names: List<String>) {
    fun header(): String = names.joinToString("") { "#define $it\n" }

    companion object {
        fun none(): ShaderDefines = ShaderDefines(emptyList())

        fun defaults(): ShaderDefines = none()

        fun of(vararg names: String): ShaderDefines = ShaderDefines(names.toList())
    }
}
