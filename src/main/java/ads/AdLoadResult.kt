package ads

/**
 * The outcome of an ad load; [errorCode] is the network's code, 0 when the ad loaded.
 */
class AdLoadResult {
    var errorCode = 0
}
