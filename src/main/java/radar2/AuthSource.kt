package radar2

import yo.lib.mp.model.radar.AuthenticationData

/**
 * Radar authentication already at hand, used instead of asking the server.
 */
class AuthSource(val authenticationData: AuthenticationData?)
