package landscapecontext

/**
 * Whether the landscape's light layer (lamps, lit windows) is drawn now: it is while it is dark.
 */
class Lighting(private val context: LandscapeContext) {
    fun isLightEnabled(): Boolean = context.momentModel.isNight()
}
