package telemetry

/**
 * The app's telemetry; [collector] may be read only once it is initialized.
 */
object OneAppTelemetry {
    private var initializedCollector: Collector? = null

    val collector: Collector
        get() = checkNotNull(initializedCollector)

    fun isInitialized(): Boolean = initializedCollector != null

    class Collector(val isEnabled: Boolean)
}
