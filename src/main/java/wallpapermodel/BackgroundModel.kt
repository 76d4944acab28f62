package wallpapermodel

import yo.lib.mp.model.location.moment.MomentModel

/**
 * What the wallpaper's weather panels show: the moment of its location.
 */
class BackgroundModel(val context: MomentModel)
