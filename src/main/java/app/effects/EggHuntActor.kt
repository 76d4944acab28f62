/*
 * Passes an egg and landscape view unchanged to EggActor, adding nothing.
 */
package app.effects

import egghunt.EggActor
import landscape3.LandscapeView
import yo.lib.mp.model.landscape.eggHunt.Egg

class EggHuntActor(egg: Egg, landscapeView: LandscapeView) : EggActor(egg, landscapeView) {
}
