package train

import landscape3.LandscapeView
import rs.lib.mp.pixi.DisplayObject

/**
 * The van that pulls a train, first in its line.
 */
class Locomotive(train: Train, landscapeView: LandscapeView, dob: DisplayObject) : Van(train, landscapeView, dob)
