package promo

import app.guide2.GuideHost
import app.guide2.TimedGuide

/**
 * A promo whose launch work is done in [onStart].
 */
abstract class HostedPromo(host: GuideHost) : TimedGuide(host) {
    override fun doLaunch() {
    }
}
