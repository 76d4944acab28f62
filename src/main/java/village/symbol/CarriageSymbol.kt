/*
 * Draws a horse carriage as a traffic item with a fixed length and size, a random front colour and
 * default fallback symbols. When added to the stage it sets random wheel angles and sizes its hit
 * rectangle; each tick moves it only while phase is 0.
 */
package village.symbol

import app.welrivex.traffic.AbstractCarItem
import colors.CarColors
import geom.Vector2
import build.BuildFlags
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.Rect2
import rs.lib.mp.pixi.RsEvent
import welrivex.WelriVex
import symbols.CarSymbols
import util.NameHashes
import util.RandomUtils
import kotlin.math.PI
import kotlin.random.Random

class CarriageSymbol(welriVex: WelriVex) : AbstractCarItem(welriVex, "CarriageSymbol", 0.35f) {
    /**
     * Incremented on each tap.
     */
    private var tapCount = 0

    init {
        this.length = 85f
        this.size = 11.975f
        this.frontColorIndex = RandomUtils.randomItem(CarColors.palette)
        this.fallbackSymbols = CarSymbols.createDefault()
    }

    override fun doInit() {
    }

    override fun doDispose() {
        super.doDispose()
    }

    override fun doStageAdded() {
        super.doStageAdded()

        val frontWheel = frontWheel ?: throw IllegalStateException("Required value was null.")
        // Random angle from 0 to 2π radians, converted from degrees.
        frontWheel.rotation = (Random.nextFloat() * 360 * PI / 180.0).toFloat()
        val backWheel = backWheel ?: throw IllegalStateException("Required value was null.")
        backWheel.rotation = (Random.nextFloat() * 360 * PI / 180.0).toFloat()

        // hit rect is at least 30 display-scaled units wide and high
        val h = BuildFlags.getDisplayScale()
        val b = (BuildFlags.getDisplayScale() * 30).toInt()
        val bounds = Vector2()
        DisplayUtil.measureSize(content, bounds)
        // Width and height record the measured scaled size before the hit area is enlarged.
        this.width = bounds.values[0] * scale
        this.height = bounds.values[1] * scale
        // With display scale 2 and scale 0.5 the minimum is 60 / 0.5 = 120 content units, so a
        // measured width of 40 becomes 120.
        bounds.values[0] = Math.max(bounds.values[0], (h * 30).toInt() / scale)
        bounds.values[1] = Math.max(bounds.values[1], b / scale)
        // The rectangle is centred horizontally and reaches up from the origin by the full height.
        this.hitRect = Rect2(-bounds.values[0] / 2f, -bounds.values[1], bounds.values[0], bounds.values[1])
    }

    override fun doTap(e: RsEvent) {
        super.doTap(e)
        tapCount++
    }

    override fun playBabyAnimation() {
        // Shows a "baby-" symbol with a random index from RandomUtils.randomInt(1, 10), formatted
        // by NameHashes.
        val i = RandomUtils.randomInt(1, 10)
        showSymbol("baby-${NameHashes.format(i)}", 0.7f)
    }

    override fun tick(position: Long) {
        super.tick(position)
        if (phase == 0) {
            updateMovement(position)
        }
    }
}
