package hosttypes

import app.host3.Host
import app.platform.AsyncAccessor

/**
 * The hosts an activity can wait on.
 */
object HostType {
    /**
     * The main host: ready once the host load has finished.
     */
    @JvmField
    val MAIN: AsyncAccessor = Host
}
