package yo.nativeland.ocean.vessel

import app.effects.OceanLifePart
import landscapecontext.LandscapeContext
import yo.nativeland.ocean.vessel.VesselBase.Companion.VesselInfo
import kotlin.math.abs

/**
 * A yacht, sailing ship or pirate ship: it needs wind.
 */
class SailingVessel(life: OceanLifePart, name: String, info: VesselInfo) : VesselBase(life, name, info) {
    companion object {
        /**
         * Sailing vessels come three times less often in calm air (below 2 m/s) or a gale (above
         * 17 m/s).
         */
        fun adjustDelay(context: LandscapeContext, delay: Float): Float {
            val wind = abs(context.getWindSpeed())
            return if (wind < 2f || wind > 17f) delay * 3f else delay
        }
    }
}
