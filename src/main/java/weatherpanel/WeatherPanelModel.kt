package weatherpanel

import yo.lib.mp.model.location.moment.MomentModel

/**
 * What a forecast panel shows: the moment model it follows, and how it is laid out.
 */
class WeatherPanelModel(val momentModel: MomentModel) {
    /**
     * Laid out for a tablet's wide screen.
     */
    var isTabletMode = false

    /**
     * The days can be tapped to move the moment to them.
     */
    var isInteractive = false
}
