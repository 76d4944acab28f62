package options

/**
 * The state of a settings switch for a weather parameter.
 */
class ParameterState(var shown: Boolean) {
    var id = 0
    var title: String? = null
    var highlighted = false
    private var enabled = true

    fun isEnabled(): Boolean = enabled

    fun setEnabled(value: Boolean) {
        enabled = value
    }
}
