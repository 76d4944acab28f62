/*
 * On attach, places egg 5 of the egg-hunt model inside the windMill container.
 */
package scenery

import egghunt.EggActor
import landscape3.LandscapePart
import rs.lib.mp.pixi.DisplayContainer

class EggHuntLayer : LandscapePart(){
    override fun onDetach() {
    }
    override fun onAttachDob() {
        val eggHunt = context.eggHuntModel
        val stageScale = stageScale
        // The cast throws if there is no windMill child; the egg sits at 440, 463.5 and is scaled
        // to 0.65 times stageScale.
        val holeC = getContainer().getChildByName("windMill") as DisplayContainer
        val eggImage = eggHunt.getEgg(5)

        val egg = EggActor(eggImage, landscapeView)
        egg.placeOn(holeC, 440f, 463.5f)
        egg.scale = stageScale * 0.65f
        egg.setDistanceMeters(200f)

        holeC.addChild(egg)
    }
}
