package analytics

import app.services.AnalyticsFacade

/**
 * Analytics events of the HUD and the promos, sent through the app's analytics service.
 */
object Analytics {
    @JvmStatic
    val instance: Analytics
        get() = this

    /**
     * Parameters without a name are left out.
     */
    @JvmStatic
    fun logEvent(name: String, data: Map<out String?, Any?>?) {
        val named = data?.entries?.filter { it.key != null }?.associate { it.key!! to it.value }
        AnalyticsFacade.logEvent(name, named)
    }
}
