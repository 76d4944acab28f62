/*
 * Draws a sports car that has two alternative bodies, "sport" and "coupe", and picks its color at
 * random from the sport palette. updateAppearance shows one body and stores both in lateinit
 * fields, so it must run before applyColorTransforms reads them. Otherwise Kotlin throws on the
 * first access.
 */
package app.street.vehicle

import color.ColorTransforms
import phrase.Phrases
import rs.lib.mp.pixi.DisplayObject
import street.StreetLife
import util.RandomUtils

class MustangSymbol(welriVex: StreetLife): VehicleSymbol(welriVex, "MustangSymbol") {

    /**
     * Defaults to 1, so the coupe shows. Any value other than 0 or 1 hides both bodies.
     */
    var variant = 1
    private lateinit var sportDob: DisplayObject
    private lateinit var coupeDob: DisplayObject

    init {
        setLength(167f)
        setOffset(81f, -25f)
        wheelRadius = 13f
        val colors = ColorPalettes.instance.sportColors()
        color = RandomUtils.pickFrom(colors)
        animNames = arrayOf("sport_revv-01","sport_revv-02")
        extraNames = arrayOf(Phrases.instance.pick(5))
    }

    // Variant 0 shows the sport body, variant 1 the coupe body
    override fun updateAppearance() {
        sportDob = container.getChildByName("sport")
        coupeDob = container.getChildByName("coupe")
        sportDob.isVisible = variant == 0
        coupeDob.isVisible = variant == 1
    }

    override fun applyColorTransforms() {
        super.applyColorTransforms()
        ColorTransforms.tint(tintTransform, color)
        // The tint and the shade are merged into one transform, and that transform is given to
        // both bodies, including the hidden one.
        ColorTransforms.combine(tintTransform, shadeTransform)
        sportDob.colorTransform = tintTransform
        sportDob.applyColorTransform()
        coupeDob.colorTransform = tintTransform
        coupeDob.applyColorTransform()
    }

    companion object {
    }

}
