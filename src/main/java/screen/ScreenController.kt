package screen

import bolt.BoltSpawner
import core.DebugFlags
import landscape3.LandscapePart
import landscapecontext.FrameDelta
import lc.ClassicSky
import lightening.LighteningBox
import rs.lib.mp.event.Event
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject
import sky.MoonBox
import sky.SunBox
import sky.clouds.CloudSheetContainer
import sky2.SkyGradientView
import skyrender.SkyRenderer

/**
 * The sky layer of a landscape view: it holds the renderer that draws the sky behind the
 * landscape picture. Attached, it shows the [sky] (its colours, the sun, the moon, the clouds with
 * the weather front, and the bolts of a thunderstorm) and keeps it on the landscape's moment.
 */
class ScreenController : LandscapePart("sky") {
    val skyContext = SkyContext()

    class SkyContext {
        val renderer = SkyRenderer()
    }

    /** The sky's display object; it exists before attach and becomes this part's own when none is found. */
    val skyView = DisplayContainer()

    /** The sky shown in [skyView] while attached. */
    lateinit var sky: ClassicSky
        private set

    private lateinit var gradient: SkyGradientView
    private lateinit var clouds: CloudSheetContainer
    private lateinit var lightening: LighteningBox
    private lateinit var bolts: BoltSpawner

    private val sizeListener = object : ObjectEventListener<Event> {
        override fun onEvent(value: Event) {
            val renderer = skyContext.renderer
            val w = renderer.width * renderer.unit
            val h = renderer.height * renderer.unit
            gradient.setSize(w, h)
            clouds.setSize(w, h)
            lightening.setSize(w, h)
        }
    }

    private val tickListener: (Long) -> Unit = {
        bolts.tick(context.stage.ticker.delta)
    }

    override fun createDob(): DisplayObject = skyView

    override fun onAttached() {
        val renderer = skyContext.renderer
        renderer.model = context
        val atlas = getDisplayConfig().atlasSet.getPrimary().atlas
        val sky = ClassicSky(context, renderer, atlas)
        sky.host = this
        gradient = SkyGradientView(renderer)
        sky.addChild(gradient)
        sky.addChild(SunBox(sky))
        sky.addChild(MoonBox(sky))
        clouds = CloudSheetContainer(sky, atlas)
        sky.addChild(clouds)
        lightening = LighteningBox(sky)
        sky.addChild(lightening)
        bolts = BoltSpawner(sky.events)
        this.sky = sky
        // Touches on the sky go on to the landscape's gestures; the moon takes taps in the debug mode.
        skyView.setMouseChildren(DebugFlags.interactive)
        skyView.addChild(sky)
        renderer.onChange.add(sizeListener)
        context.stage.ticker.onTick.add(tickListener)
        sizeListener.onEvent(Event("change"))
        updateSky()
    }

    override fun onDetach() {
        skyContext.renderer.onChange.remove(sizeListener)
        context.stage.ticker.onTick.remove(tickListener)
        bolts.setActive(false)
        skyView.removeChild(sky)
        sky.dispose()
    }

    override fun onUpdate(delta: FrameDelta) {
        if (delta.all || delta.isSkyChanged() || delta.isTimeChanged() || delta.location || delta.switched) {
            updateSky()
        }
    }

    /**
     * Puts the sun and the moon where the moment's astronomy has them, tells the sky that its
     * weather may have changed, and strikes bolts while a thunderstorm plays.
     */
    private fun updateSky() {
        skyContext.renderer.setSunMoon(context.astro.sunMoonState)
        bolts.setActive(context.weather.sky.thunderstorm.have() && context.isPlay)
    }
}
