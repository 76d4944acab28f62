package landscape2

/**
 * The app's stage, the one every landscape and the HUD are drawn on.
 */
typealias YoStage = LandscapeStage
