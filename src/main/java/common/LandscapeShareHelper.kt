/*
 * Wraps a landscape's info in a share task it does not start.
 */
package common

import yo.lib.mp.model.landscape.LandscapeInfo

object LandscapeShareHelper {
    fun createShareTask(info: LandscapeInfo): LandscapeShareTask = LandscapeShareTask(info)
}
