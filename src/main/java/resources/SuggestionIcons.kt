package resources

import yo.app.R

/**
 * Icons of the search suggestion rows.
 */
object SuggestionIcons {
    @JvmField
    val found = R.drawable.ic_suggestion_found

    @JvmField
    val error = R.drawable.ic_suggestion_error
}
