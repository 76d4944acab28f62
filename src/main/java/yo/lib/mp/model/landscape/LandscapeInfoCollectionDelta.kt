package yo.lib.mp.model.landscape

/**
 * The deltas of the landscape infos applied since the collection's last apply, by landscape id.
 */
class LandscapeInfoCollectionDelta(val map: Map<String, List<LandscapeInfoDelta>>)
