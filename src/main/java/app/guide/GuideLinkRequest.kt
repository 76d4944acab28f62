package app.guide

/**
 * Asks [host] to show the trial guide of one landscape.
 */
class GuideLinkRequest(val host: MainPromoController, val landscapeId: String) {
    var isNewLandscape = false
}
