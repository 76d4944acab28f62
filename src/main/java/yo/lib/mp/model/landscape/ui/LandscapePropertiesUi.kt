package yo.lib.mp.model.landscape.ui

/**
 * The property controls a landscape offers on its card, in display order.
 */
class LandscapePropertiesUi {
    val children = ArrayList<LandscapeCheckBox>()
}
