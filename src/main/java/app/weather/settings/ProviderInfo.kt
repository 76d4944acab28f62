package app.weather.settings

/**
 * A weather provider entry of a settings list: id, display name and an optional note.
 */
class ProviderInfo {
    @JvmField
    var id = ""
    @JvmField
    var name = ""
    @JvmField
    var message: String? = null
}
