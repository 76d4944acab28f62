/*
 * On attach, inserts two egg actors, eggs 11 and 12 from the egg hunt model, into named landscape
 * containers at fixed positions. Each egg goes into its container's child list at the index of a
 * named sibling, a shadow or a house, so it lands just before that sibling in draw order. onDetach
 * does nothing, so the eggs stay where they were added.
 */
package town

import landscape3.LandscapePart
import collections.CollectionUtils
import util.NameHashes
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject
import egghunt.EggActor

class EggHuntLandscapePart : LandscapePart() {

    override fun onDetach() {

    }

    override fun onAttachDob() {
        val model = context2.eggHuntModel
        val scale = stageScale
        // The cast throws if the child is missing or is not a DisplayContainer.
        val container = getContainer().getChildByName("welriVex") as DisplayContainer
        val shadowHash = NameHashes.getHash("shadow")
        var shadowChild: DisplayObject? = null
        for (child in container.children) {
            if (child.nameHash == shadowHash) {
                shadowChild = child
                break
            }
        }
        // This index is where the egg is inserted, pushing the shadow one place later.
        val shadowOrder = CollectionUtils.indexOf(container.children, shadowChild)

        val egg = model.getEgg(11)
        val eggSprite = EggActor(egg, getModelChecked())
        eggSprite.placeOn(container, 870.35f, 578.69995f)
        val eggScale = 0.65f
        // Egg size follows the stage scale; a stageScale of 2 gives 1.3.
        eggSprite.scale = scale * eggScale
        // A rotation of -0.5π radians is -90 degrees.
        eggSprite.rotation = (-0.5f * Math.PI).toFloat()
        eggSprite.setDistanceMeters(245.0f)
        container.addChildAt(eggSprite, shadowOrder)

        // second egg
        val secondLine = getContainer().getChildByName("secondLine") as DisplayContainer

        var house: DisplayObject? = null
        val hash = NameHashes.getHash("second_line_house_2")
        for (child in secondLine.children) {
            if (child.nameHash == hash) {
                house = child
                break
            }
        }
        // The second egg is inserted at the house's index, just ahead of the house.
        val order = CollectionUtils.indexOf(secondLine.children, house)
        val egg2 = model.getEgg(12)
        val eggSprite2 = EggActor(egg2, getModelChecked())
        eggSprite2.name = "egg2"
        eggSprite2.placeOn(secondLine, 685.15f, 426.40002f)
        eggSprite2.scale = scale * eggScale
        eggSprite2.setDistanceMeters(245.0f)
        secondLine.addChildAt(eggSprite2, order)
    }
}
