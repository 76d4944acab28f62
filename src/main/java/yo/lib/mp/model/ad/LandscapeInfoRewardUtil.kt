/*
 * Grants a landscape trial after a rewarded video. A full reward sets 3 trial days with timestamp
 * 0. A partial reward sets 1 day, with the timestamp placed 24 hours minus 5 minutes in the past
 * (minus 1 minute in debug), for example now − 86,100,000 ms, and then applies.
 */
package yo.lib.mp.model.ad

import core.DebugFlags
import core.Platform
import yo.lib.mp.model.landscape.LandscapeInfo

object LandscapeInfoRewardUtil {
        fun updateTrialModeAfterRewardedVideo(landscapeInfo: LandscapeInfo, fullReward: Boolean) {
            landscapeInfo.isRewardedTrial = true
            if (fullReward) {
                landscapeInfo.trialDaysCounter = 3
                landscapeInfo.trialTimestamp = 0
            } else {
                landscapeInfo.trialDaysCounter = 1
                landscapeInfo.trialTimestamp = Platform.currentTimeMillis() - 86400000L + 300000L
                if (DebugFlags.isDebug) {
                    landscapeInfo.trialTimestamp = Platform.currentTimeMillis() - 86400000L + 60000L
                }
            }

            landscapeInfo.apply()
        }
}
