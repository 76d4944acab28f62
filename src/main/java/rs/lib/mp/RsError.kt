package rs.lib.mp

/**
 * Error a task finishes with: an id callers branch on, a message to show and optional details.
 */
open class RsError(
    val id: String,
    message: String? = null,
    var details: String? = null,
) : Exception(message) {

    override fun toString(): String {
        return "RsError(id=$id, message=$message, details=$details)"
    }
}
