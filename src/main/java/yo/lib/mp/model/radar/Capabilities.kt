package yo.lib.mp.model.radar

/**
 * Radar capabilities as downloaded at [timestamp] (ms).
 */
class Capabilities(val data: CapabilitiesData, val timestamp: Long)
