package weather.clouds

import rs.lib.mp.thread.ThreadController

/**
 * Holds the sky's clouds in an area of [width] by [height] px; its [spawner] picks clouds to
 * carry a [CloudSprite] from it, in a batch only while the host [isPlay]s.
 */
interface CloudHost {
    val clouds: List<SkyCloud>
    val width: Float
    val height: Float
    val threadController: ThreadController
    val spawner: CloudSpawner
    val isPlay: Boolean
}
