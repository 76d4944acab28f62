/*
 * Drives animated firs in three named tree containers. onAttachDob creates the firs and then
 * pushes lighting and wind into them. After that, onUpdate refreshes lighting on all, season or
 * light changes, and each windChanged event from the wind model refreshes their speed. Visibility
 * turns each fir's playback on or off, and onDetach unhooks the listener and disposes the firs.
 */
package scenery

import color.ColorUtil
import java.util.ArrayList
import landscape3.LandscapePart
import landscapecontext.FrameDelta
import light.LightUtil
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayContainer
import yo.lib.gl.effect.fir.Fir

class FirLayer : LandscapePart("firs"){
    /**
     * Assigned only in onAttachDob, and every other method reads it, so they throw if they are
     * called before attach.
     */
    private lateinit var firs: ArrayList<Fir>
    /**
     * Scratch color arrays that each updateLighting call refills and passes to every fir.
     */
    private var ambientColor = ColorUtil.createColorArray()
    private var lightColor = ColorUtil.createColorArray()
    private var snowColor = ColorUtil.createColorArray()

    private val windListener = WindListener()

    private inner class WindListener : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            updateWindSpeed()
        }

    }

    private fun updateLighting() {
        LightUtil.computeColor(context, ambientColor, 50f)
        LightUtil.computeColor(context, lightColor, 50f, "light")
        LightUtil.computeColor(context, snowColor, 50f, "snow")
        val sp = context.lightModel.isNight()
        for (fir in firs) {
            fir.updateLight(ambientColor, snowColor, lightColor, sp)
        }
    }

    private fun updateWindSpeed() {
        // The cast throws unless this part belongs to a ValleyLandscape; every fir gets the same
        // current speed.
        val windModel = (landscape as ValleyLandscape).windModel
        for (fir in firs) {
            fir.windSpeedMs = windModel.getCurrentSpeed()
        }
    }

    /**
     * The listener is removed before the firs are disposed, so no later wind event reaches a
     * disposed fir.
     */
    override fun onDetach() {
        (landscape as ValleyLandscape).windModel.windChanged.remove(windListener)
        for (fir in firs) {
            fir.dispose()
        }
    }

    override fun onUpdate(delta: FrameDelta) {
        if (delta.all || delta.season || delta.light) {
            updateLighting()
        }
    }

    override fun onVisibilityChanged(visible: Boolean) {
        for (fir in firs) {
            fir.isPlay = visible
        }
    }

    /**
     * Builds one Fir per named tree container; each name in TREE_NAMES must exist as a
     * DisplayContainer child or the cast throws.
     */
    override fun onAttachDob() {
        firs = ArrayList()
        // The winter flag is read once here; later season changes reach the firs only through
        // updateLighting.
        val winter = context.seasonModel.seasonId == "winter"
        for (treeName in TREE_NAMES) {
            val c = getContainer().getChildByName(treeName) as DisplayContainer
            val fir = Fir(c, context.stage.ticker, winter, context.newYearMonitor)
            firs.add(fir)
            fir.isPlay = this.isPlaying()
        }
        updateLighting()
        (landscape as ValleyLandscape).windModel.windChanged.add(windListener)
        updateWindSpeed()
    }

    companion object {
        private val TREE_NAMES = arrayOf("treeSmall", "treeMedium", "treeBig")
    }
}
