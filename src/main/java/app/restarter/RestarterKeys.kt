package app.restarter

import yo.app.R

/**
 * View tag keys of the restarter.
 */
object RestarterKeys {
    /**
     * The tag under which a view keeps its saved-state owner.
     */
    val owner: Int = R.id.restarter_owner
}
