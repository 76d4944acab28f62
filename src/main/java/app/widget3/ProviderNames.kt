package app.widget3

/**
 * The names of the widget kinds, indexed by provider id, as the analytics events report them.
 */
object ProviderNames {
    private val names = listOf("none", "mini", "nano", "forecast", "inspector", "clock", "small_clock")

    fun getNames(): List<String> = names
}
