package wallpaper

import ui.widgets.FlowGroup

/**
 * The wallpaper's selection indicator, centred over the landscape in the view's HUD.
 */
class BoolCallback(val view: WallpaperViewBase) : FlowGroup()
