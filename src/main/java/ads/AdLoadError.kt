package ads

import rs.lib.mp.RsError

/**
 * A task error carrying the ad network's load error code.
 */
class AdLoadError(val errorCode: Int) : RsError("adLoad", "Ad load failed, errorCode=$errorCode")
