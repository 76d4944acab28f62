package pumpkin

import app.pumpkin.PumpkinActor
import landscape3.LandscapePart
import landscapecontext.FrameDelta
import math.Range
import random.RandomGenerator
import util.RandomUtils
import yo.lib.mp.model.location.LocationInfo

/**
 * On Halloween, with a [chance] each time the landscape is shown or the shown day turns to it, a
 * pumpkin stands at a random x in [xRange] and depth in [zRange] (landscape units), lit as at
 * [distance] meters.
 */
class PumpkinPart : LandscapePart() {
    var distance = Float.NaN
    var chance = 1f
    var xRange = Range(0f, 0f)
    var zRange = Range(0f, 0f)
    private var pumpkin: PumpkinActor? = null
    private var halloween = false

    override fun onAttached() {
        halloween = false
        updatePumpkin()
    }

    override fun onUpdate(delta: FrameDelta) {
        if (delta.all || delta.day) updatePumpkin()
    }

    private fun updatePumpkin() {
        val value = context.momentModel.day.isNotableDate(LocationInfo.HALLOWEEN)
        if (value == halloween) return
        halloween = value
        onDetach()
        if (!value || RandomGenerator.nextFloat() >= chance) return
        val actor = PumpkinActor(landscapeView)
        actor.distanceMeters = distance
        actor.worldX = RandomUtils.randomFloat(xRange.min, xRange.max) * stageScale
        actor.worldZ = RandomUtils.randomFloat(zRange.min, zRange.max) * stageScale
        getContainer().addChild(actor)
        pumpkin = actor
    }

    override fun onDetach() {
        pumpkin?.dispose()
        pumpkin = null
    }
}
