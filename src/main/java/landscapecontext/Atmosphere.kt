package landscapecontext

/**
 * The air between the viewer and the landscape: how far one sees through it (meters) and its colour.
 */
class Atmosphere(private val context: LandscapeContext) {
    val color: Int
        get() = context.light.computeColor()

    fun getVisibility(): Float {
        val visibility = context.weather.visibility
        return if (visibility.isNan) CLEAR_VISIBILITY else visibility.value
    }

    companion object {
        private const val CLEAR_VISIBILITY = 20000f
    }
}
