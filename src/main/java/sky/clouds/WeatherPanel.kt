package sky.clouds

import landscapecontext.FrameDelta
import lc.Sky
import random.RandomGenerator
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.Atlas
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.Sprite2
import sky2.SkyLayer

/**
 * The weather front of a sky: the overcast sheet, in the overcast sky's colour and as opaque as
 * the sky is overcast, and the rain or snow falling from it (drops or flakes of the sky [atlas],
 * as many as the precipitation is dense), which falls while the landscape plays.
 */
class WeatherPanel(sky: Sky, private val atlas: Atlas) : SkyLayer(sky) {
    private val sheet = Rectangle()
    private val drops = ArrayList<Sprite2>()
    private var dropRegion: String? = null

    init {
        sheet.name = "overcast"
        addChild(sheet)
    }

    private val contextListener = ObjectEventListener<DeltaEvent> { e ->
        val delta = e.delta as FrameDelta
        if (delta.all || delta.weather || delta.light || delta.astro) updateWeather()
    }

    private fun updateWeather() {
        val sky = context.weather.sky
        sheet.color = context.getSkyContext().getColor()
        sheet.alpha = sky.getOvercastTransitionPhase()
        sheet.isVisible = sheet.alpha > 0f
        val precipitation = sky.precipitation
        val region = if (!precipitation.have) null else if (precipitation.isSnow()) "snow_flake" else "rain_drop"
        val count = (precipitation.density * 120).toInt()
        if (region != dropRegion) {
            for (drop in drops) {
                removeChild(drop)
                drop.dispose()
            }
            drops.clear()
            dropRegion = region
        }
        if (region == null) return
        while (drops.size > count) {
            val drop = drops.removeAt(drops.size - 1)
            removeChild(drop)
            drop.dispose()
        }
        while (drops.size < count) {
            val drop = Sprite2(atlas.findTexture(region))
            drop.x = RandomGenerator.nextFloat() * width
            drop.y = RandomGenerator.nextFloat() * height
            drops.add(drop)
            addChild(drop)
        }
    }

    override fun doLayout() {
        sheet.setSize(width, height)
        for (drop in drops) {
            drop.x = RandomGenerator.nextFloat() * width
            drop.y = RandomGenerator.nextFloat() * height
        }
    }

    /**
     * Rain falls through the sky's height in two thirds of a second, snow in eight seconds; the
     * wind carries both sideways, and what leaves the sky comes back in at the top or the other
     * side.
     */
    override fun frameUpdate(time: Long) {
        super.frameUpdate(time)
        if (drops.isEmpty() || !context.isPlay) return
        val dt = context.stage.ticker.delta / 1000f
        val fall = height * dt * if (dropRegion == "snow_flake") 0.125f else 1.5f
        val drift = context.getWindSpeed() * 10 * dt
        for (drop in drops) {
            drop.y += fall
            drop.x += drift
            if (drop.y > height) drop.y -= height + drop.height
            if (drop.x > width) drop.x -= width
            if (drop.x < 0) drop.x += width
        }
    }

    override fun doStageAdded() {
        super.doStageAdded()
        context.onChange.add(contextListener)
        updateWeather()
    }

    override fun doStageRemoved() {
        context.onChange.remove(contextListener)
        super.doStageRemoved()
    }
}
