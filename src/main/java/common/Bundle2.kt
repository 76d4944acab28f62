package common

/**
 * Named values handed between screens, kept in a plain map.
 */
class Bundle2(map: Map<String, Any?>) {
    private val values = HashMap<String, Any?>(map)

    constructor() : this(emptyMap())

    fun putString(key: String, value: String?) {
        values[key] = value
    }

    fun putBoolean(key: String, value: Boolean) {
        values[key] = value
    }

    fun getString(key: String): String? = values[key] as String?

    fun getStringOrNull(key: String): String? = values[key] as String?

    /**
     * The default stands for a missing key; a value of another type throws ClassCastException.
     */
    fun getString(key: String, defaultValue: String): String = values[key] as String? ?: defaultValue

    /**
     * The default stands for a missing key.
     */
    fun getBoolean(key: String, defaultValue: Boolean): Boolean = values[key] as Boolean? ?: defaultValue

    fun toMap(): Map<String, Any?> = HashMap(values)

    fun putAll(other: Bundle2) {
        values.putAll(other.values)
    }

    fun requireString(key: String): String = checkNotNull(getString(key)) { "$key missing" }

    fun has(key: String): Boolean = values.containsKey(key)

    fun putDouble(key: String, value: Double) {
        values[key] = value
    }

    fun getDouble(key: String): Double = values[key] as Double

    /**
     * The default stands for a missing key.
     */
    fun getDouble(key: String, defaultValue: Double): Double = values[key] as Double? ?: defaultValue
}
