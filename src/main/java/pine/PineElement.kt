package pine

import landscape.element.SnowGroundBook

/**
 * The pine of the picture ("pine_mc"), snowy in winter.
 */
class PineElement : SnowGroundBook("pine_mc", 400f) {
    init {
        winterMode = true
    }
}
