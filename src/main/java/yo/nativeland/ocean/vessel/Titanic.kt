package yo.nativeland.ocean.vessel

import app.effects.OceanLandscape
import app.effects.OceanLifePart
import yo.nativeland.ocean.vessel.VesselBase.Companion.VesselInfo
import kotlin.math.abs

/**
 * The Titanic: once it meets its [iceberg] it stops and sinks, going under within a minute.
 */
class Titanic(life: OceanLifePart, name: String, info: VesselInfo) : VesselBase(life, name, info) {
    var iceberg: VesselBase? = null

    private var sinking = 0f

    override fun tick(delta: Long) {
        val berg = iceberg
        if (sinking == 0f && berg != null && abs(berg.screenX - screenX) < width / 2) {
            sinking = 0.001f
            // The sinking's sound, which the ocean downloads for it; quieter farther back.
            (life.landscape as OceanLandscape).resultFile?.let { life.context.soundManager?.play(it.path, if (worldZ > 760f) 0.2f else 0.5f, 0f, 0) }
        }
        if (sinking == 0f) {
            super.tick(delta)
            return
        }
        if (!life.isPlaying()) return
        sinking += delta / 60000f
        content.y = height * (info.depth + sinking)
        rotation = -0.2f * sinking
        if (sinking >= 1f) exited()
    }

    /** The sinking's sound goes with the liner, as the ocean's Liner lets its stream go. */
    override fun doStageRemoved() {
        if (sinking != 0f) (life.landscape as OceanLandscape).resultFile?.let { life.context.soundManager?.getSound(it.path)?.dispose() }
        super.doStageRemoved()
    }
}
