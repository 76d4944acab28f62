package weather.clouds

import rs.lib.mp.thread.ThreadController

/**
 * Holds the sky's clouds in an area of [width] by [height] px; [CloudSpawner] picks clouds to
 * carry a [CloudSprite] from it.
 */
interface CloudHost {
    val clouds: List<SkyCloud>
    val width: Float
    val height: Float
    val threadController: ThreadController
}
