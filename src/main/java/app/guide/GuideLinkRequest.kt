package app.guide

/**
 * Asks [host] to show the info guide of one landscape, as a link to it does.
 */
class GuideLinkRequest(val host: MainPromoController, val landscapeId: String) {
    var isNewLandscape = false
}
