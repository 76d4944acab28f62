package yo.lib.mp.model.ad

import core.DebugFlags
import core.Platform
import yo.lib.mp.model.landscape.LandscapeInfo

object LandscapeInfoRewardUtil {
        /**
         * A full reward gives 3 trial days with a zero timestamp.
         */
        fun updateTrialModeAfterRewardedVideo(landscapeInfo: LandscapeInfo, fullReward: Boolean) {
            landscapeInfo.setRewardedTrial(true)
            if (fullReward) {
                landscapeInfo.setTrialDaysCounter(3)
                landscapeInfo.setTrialTimestamp(0)
            } else {
                landscapeInfo.setTrialDaysCounter(1)
                landscapeInfo.setTrialTimestamp(Platform.currentTimeMillis() - 86400000L + 300000L)
                if (DebugFlags.isDebug) {
                    landscapeInfo.setTrialTimestamp(Platform.currentTimeMillis() - 86400000L + 60000L)
                }
            }

            // The changes are committed only here.
            landscapeInfo.apply()
        }
}
