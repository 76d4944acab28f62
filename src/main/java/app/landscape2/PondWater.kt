/*
 * A pond water surface whose wave height and intensity follow the current wind speed, and which
 * stays flat while frozen. setupSprites sizes the renderer bounds and wave sheet from the stage
 * scale and adds a reflection sheet when reflections are enabled. updateMsheet and updateSheetWind
 * push amplitude and intensity, read afresh from the weather on each call, into their sheets.
 * attachReflection uses a sibling named "topReflection" as the reflection source.
 */
package app.landscape2

import curve.Curve
import curve.CurvePoint
import landscape2.LandscapeStage
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Rect2
import rs.lib.mp.pixi.TextureRegion
import math.MathUtils2
import util.NameHashes
import water.WaterPart
import water.WaterSheet
import water.WaterType

class PondWater : WaterPart("pond_water/water_part", null) {
    /**
     * Base wave height at the listed wind speeds: 0.002 at 0, 0.004 at 10, 0.001 at 15.
     */
    private val waveTable = Curve(
        arrayOf(
            CurvePoint(0.0f, 0.002f),
            CurvePoint(10.0f, 0.004f),
            CurvePoint(15.0f, 0.001f))
    )

    init {
        setWaterType(WaterType.POND)
    }

    private val windScale: Float
        get() {
            val dv = getWeather().getWindSpeed()
            // The sign of the wind is ignored; speed 0 maps to 0.4 and 20 maps to 0.7.
            return MathUtils2.map(Math.abs(dv), 0.0f, 20.0f, 0.4f, 0.7f)
        }

    private val waveAmplitude: Float
        get() {
            val dv = getWeather().getWindSpeed()
            // A frozen pond gives 0 before the curve is read; otherwise, at speed 10, the result
            // is 0.03 × 0.004 = 0.00012.
            if (isFrozen()) return 0.0f
            val amplitude = waveTable.getValue(Math.abs(dv))
            return 0.030000001f * amplitude
        }

    override fun setupSprites() {
        // Bounds scale with the stage: at scale 2 they become (0, 0, 660, 80).
        val scale = stageScale
        val destBound = Rect2(
            PondWater.Companion.bounds.x * scale,
            PondWater.Companion.bounds.y * scale,
            PondWater.Companion.bounds.width * scale,
            PondWater.Companion.bounds.height * scale
        )
        getWaterRenderer().setBounds(destBound)
        setZRange(400.0f, 500.0f)
        val texture = TextureRegion(LandscapeStage.getInstance().textureRepo.waveTextureTask.requireTexture())
        val sprite = WaterSheet(texture)
        getWaterRenderer().setSheet(sprite)
        sprite.setCellSize(5.0f * scale)
        sprite.periodMs = 1800L
        sprite.waveSpeed = 120.0f
        sprite.setWaveScale(120.0f)
        sprite.height = 210.0f * scale
        sprite.x = 165.0f * scale
        sprite.width = 330.0f * scale
        sprite.setNearZ(300.0f)
        sprite.setFarZ(920.0f)
        // The reflection sheet is narrower (40 × scale) and moves more slowly (speed 20) than the
        // main sheet.
        if (reflectionEnabled) {
            val reflection = createReflection(sprite)
            reflection.width = 40.0f * scale
            reflection.setFarZ(920.0f)
            reflection.waveSpeed = 20.0f
            getWaterRenderer().setReflectionSheet(reflection)
        }
    }

    override fun updateMsheet(msheet: WaterSheet) {
        val amplitude = waveAmplitude
        // This sheet gets 2.5 times the amplitude that updateSheetWind gives the main sheet.
        msheet.setAmplitude(2.5f * amplitude)
        msheet.setIntensity(windScale)
    }

    override fun updateSheetWind() {
        // Throws if setupSprites has not set a sheet yet.
        val sheet = checkNotNull(getWaterRenderer().getSheet())
        val amplitude = waveAmplitude
        sheet.setAmplitude(amplitude)
        sheet.setIntensity(windScale)
    }

    override fun attachReflection() {
        super.attachReflection()
        val parent = checkNotNull(view).requireParent()
        val houseHash = NameHashes.of("topReflection")
        // first sibling named "topReflection", if any
        var houseBook: DisplayObject? = null
        for (child in parent.children) {
            if (child.nameHash == houseHash) {
                houseBook = child
                break
            }
        }
        // With no "topReflection" sibling, the reflection source and depth are left as they were.
        if (houseBook != null) {
            getWaterRenderer().setReflectionSource(houseBook)
            setReflectionDepth(500.0f)
        }
    }

    companion object {
        private val bounds: Rect2 = Rect2(0.0f, 0.0f, 330.0f, 40.0f)
    }
}
