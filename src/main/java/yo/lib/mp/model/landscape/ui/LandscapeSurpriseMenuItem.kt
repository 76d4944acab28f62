package yo.lib.mp.model.landscape.ui

/**
 * One surprise of a landscape's menu: [id] is the surprise the landscape plays, [label] the
 * English text shown, [emoji] the mark beside it.
 */
class LandscapeSurpriseMenuItem(val id: String, val label: String, val emoji: String?)
