package yo.lib.mp.model.landscape.ui

/**
 * The surprises a landscape's manifest offers ("surpriseMenuUi"), in manifest order.
 */
class LandscapeSurpriseMenu(val children: List<LandscapeSurpriseMenuItem>)
