package app.preference

/**
 * Starts disabled, so callers must set isEnabled explicitly.
 */
abstract class Preference2(id: String) : PreferenceNode(id) {

    /**
     * Is the value of this preference enabled.
     */
    var isEnabled = false
}
