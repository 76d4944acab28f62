package rs.lib.mp

/**
 * Error a task finishes with: an id callers branch on, a message to show and optional details.
 */
open class RsError @JvmOverloads constructor(
    val id: String,
    message: String? = null,
    var details: String? = null,
) : Exception(message) {
    /**
     * What raised the error, when it is not the task itself.
     */
    var source: String? = null

    /**
     * The message for the user, a key to translate
     */
    val userMessage: String?
        get() = message

    override fun toString(): String {
        return "RsError(id=$id, message=$message, details=$details)"
    }
}
