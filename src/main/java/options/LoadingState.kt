package options

/**
 * The state of a settings button that starts a job.
 */
class LoadingState(var enabled: Boolean) {
    var title: String? = null
    var highlighted = false
}
