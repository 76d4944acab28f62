package yo.ui.view

/**
 * What a [ProgressView] shows: the spinner with its message, and whether the job can be cancelled;
 * not spinning hides it.
 */
data class LoadingState(val spinning: Boolean, val message: String? = null, val cancellable: Boolean = false) {
    companion object {
        val VISIBLE = LoadingState(spinning = true)
        val HIDDEN = LoadingState(spinning = false)
    }
}
