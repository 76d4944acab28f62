package app.args

/**
 * Named values handed to a screen model when it starts.
 */
class Arguments {
    private val values = HashMap<String, Any?>()

    fun putString(key: String, value: String?) {
        values[key] = value
    }

    fun putBoolean(key: String, value: Boolean) {
        values[key] = value
    }

    fun getString(key: String): String? = values[key] as String?

    fun getString(key: String, defaultValue: String): String = getString(key) ?: defaultValue

    /**
     * False when the key is absent.
     */
    fun getBoolean(key: String): Boolean = values[key] as Boolean? ?: false

    fun toMap(): Map<String, Any?> = values
}
