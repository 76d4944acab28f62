package landscape.storage

import core.Platform
import rs.lib.mp.thread.ThreadController

/**
 * The threads work can be handed to
 */
object Schedulers {
    val main: ThreadController
        get() = Platform.mainThreadController()
}
