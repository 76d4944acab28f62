/*
 * Keeps actionIds as the manifest's actions filtered by the current season. It rebuilds the list
 * and dispatches on actionsHolder whenever a day change moves the season. start must run first,
 * since it sets currentSeasonId and subscribes to context changes; dispose unsubscribes.
 */
package app.landscape2

import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import yo.lib.mp.gl.landscape.context.LandscapeContextDelta
import yo.lib.mp.model.location.moment.MomentDay

class SeasonActions(private val landscape: HouseLandscape) {
    lateinit var currentSeasonId: String

    private fun onContextChange(e: Event) {
        val delta = (e as DeltaEvent).delta as LandscapeContextDelta
        if (delta.all || delta.day) {
            val seasonId = currentMoment.getSeasonId()
            // Day changes within the same season leave the list untouched.
            if (currentSeasonId != seasonId) {
                currentSeasonId = seasonId
                rebuildActions()
            }
        }
    }

    fun dispose() {
        landscape.context.onChange.remove(::onContextChange)
    }
    /**
     * The list is cleared and refilled in place, so anything holding it sees each rebuild.
     */
    val actionIds: MutableList<String> = ArrayList()

    private fun isSeasonAvailable(id: String): Boolean {
        // getValue throws if the rule id is missing from the catalog.
        val condition = RuleCatalog.getRules().getValue(id)
        return condition.seasons.contains(currentSeasonId)
    }

    // Grandpa actions are kept only when their rule allows the current season
    private fun rebuildActions() {
        actionIds.clear()
        val actionList = landscape.requiredInfo.manifest.actions
        // checkNotNull throws IllegalStateException when the manifest has no actions.
        checkNotNull(actionList).ids.forEach {
            when(it){
                "sunbathe" -> {
                    if(isSeasonAvailable("grandpa_sunbathe")) actionIds.add(it)
                }
                "artist" -> {
                    if(isSeasonAvailable("grandpa_artist")) actionIds.add(it)
                }
                "scythe" -> {
                    if(isSeasonAvailable("grandpa_mow")) actionIds.add(it)
                }
                "sleigh" -> {
                    if(isSeasonAvailable("grandpa_pig_sledding")) actionIds.add(it)
                }
                "tamburin" -> {
                    if(isSeasonAvailable("grandpa_shaman")) actionIds.add(it)
                }
                "ski" -> {
                    if(isSeasonAvailable("grandpa_ski")) actionIds.add(it)
                }
                "duck" -> {
                    // duck and swim share the grandpa_swimming rule.
                    if(isSeasonAvailable("grandpa_swimming")) actionIds.add(it)
                }
                "swim" -> {
                    if(isSeasonAvailable("grandpa_swimming")) actionIds.add(it)
                }
                "spade" -> {
                    if(isSeasonAvailable("grandpa_digging")) actionIds.add(it)
                }
                "mushroom" -> {
                    if(isSeasonAvailable("grandpa_mushrooms")) actionIds.add(it)
                }
                "skating" -> {
                    if(isSeasonAvailable("grandpa_ice_skating")) actionIds.add(it)
                }
                else -> {
                    // Ids without a season rule are always kept.
                    actionIds.add(it)
                }
            }

        }
        // Listeners are notified only after the list is complete.
        landscape.actionsHolder.dispatch(null)
    }

    val currentMoment: MomentDay
        get() = landscape.context.momentModel.day

    fun start() {
        // The season is set before rebuildActions, which reads it through isSeasonAvailable.
        currentSeasonId = currentMoment.getSeasonId()
        landscape.context.onChange.add(::onContextChange)
        rebuildActions()
    }
}
