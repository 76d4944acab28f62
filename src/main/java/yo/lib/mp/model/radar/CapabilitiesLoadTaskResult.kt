package yo.lib.mp.model.radar

/**
 * What a [CapabilitiesLoadTask] got: the token, and the capabilities once they are loaded too.
 */
class CapabilitiesLoadTaskResult(val authenticationData: AuthenticationData?, var capabilities: Capabilities?)
