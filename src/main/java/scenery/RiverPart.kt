/*
 * Configures the river water part. initParts scales the fixed bounds and builds a wave-textured
 * main sheet, plus a thinner clone when hasBackSheet is set. updateSheet ties intensity to wind
 * speed, and updateSheetPosition stops the main sheet while the river is frozen.
 */
package scenery

import curve.Curve
import curve.CurvePoint
import kotlin.math.pow
import math.MathUtils2
import rs.lib.mp.pixi.Rect2
import rs.lib.mp.pixi.TextureRegion
import landscape2.LandscapeStage
import water.WaterType
import water.WaterPart
import water.WaterSheet

class RiverPart : WaterPart("river/waterPart_mc", null) {
    private val speedCurve = Curve(arrayOf(
        CurvePoint(0f, 0.002f),
        CurvePoint(8.0f, 0.008f),
            CurvePoint(15.0f, 0.001f)))

    init{
        setKind(WaterType.RIVER)
    }

    override fun initParts() {
        val stageScale = stageScale
        // RIVER_BOUNDS is in unscaled units; at stageScale 2 it becomes x 0, y -4, 1520 wide and
        // 320 high.
        val bounds = Rect2(RIVER_BOUNDS.x * stageScale, RIVER_BOUNDS.y * stageScale, RIVER_BOUNDS.width * stageScale, RIVER_BOUNDS.height * stageScale)

        sheetGroup.setBounds(bounds)
        setDepthRange(1000f, 2000f)

        val texture = TextureRegion(LandscapeStage.getInstance().textureRepo.waveTextureTask.requireTexture())
        val msheet = WaterSheet(texture)
        sheetGroup.setMainSheet(msheet)

        msheet.setLineThickness(1.5f * stageScale)
        msheet.animationPeriodMs = 800
        msheet.lineGap = 120f
        msheet.setLineLength(120f)
        msheet.setStartY(140f * stageScale)
        msheet.setX(230f * stageScale)
        msheet.setBandHeight(150f * stageScale)
        msheet.setSpreadX(100f)
        msheet.setMaxLineWidth(420f)

        if (hasBackSheet) {
            // The clone gets a band height of 20 and a line gap of 20, against the main sheet's
            // 150 and 120.
            var clone = cloneSheet(msheet)
            clone.setBandHeight(20f * stageScale)
            clone.setMaxLineWidth(420f)
            clone.lineGap = 20f
            sheetGroup.addSheet(clone)
        }
    }

    override fun updateSheet(msheet: WaterSheet) {
        // Intensity follows the square of wind speed: inputs 0..400 map onto 0.4..0.7, so 0 m/s
        // gives 0.4 and 20 m/s gives 0.7.
        val ct = context.getWindSpeed()
        // Faster wind gives stronger ripples, clamped at 20 m/s
        val p100 = MathUtils2.map(ct * ct, 0f, 20f.pow(2f), 0.4f, 0.7f)

        msheet.setSpeed(0.003f)
        msheet.setIntensity(p100)
    }

    override fun updateSheetPosition() {
        // A frozen river keeps its lines still at speed 0, while intensity stays at 0.5.
        val speed = if (isFrozen()) 0.0f else 0.0025000002f
        val sheet = checkNotNull(sheetGroup.getMainSheet())
        sheet.setSpeed(speed)
        sheet.setIntensity(0.5f)
    }

    companion object {
        private val RIVER_BOUNDS = Rect2(0f, -2f, 760f, 160f)
    }
}
