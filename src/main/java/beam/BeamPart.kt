package beam

import landscape3.LandscapePart
import landscapecontext.FrameDelta
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Rectangle

/**
 * A beam of light falling from ([sourceX], [sourceY]) (landscape units) to the bottom of the
 * picture at depth [distance]. It shines at night only, [alpha] opaque, its light [brightness]
 * times the light of a lit window.
 */
class BeamPart(distance: Float) : LandscapePart("beam") {
    var sourceX = 0f
    var sourceY = 0f
    var alpha = 1f
    var brightness = 1f
    private val beam = Rectangle()

    init {
        pseudoZ = distance
    }

    override fun createDob(): DisplayObject {
        offsetX = sourceX - WIDTH / 2
        offsetY = sourceY
        return beam
    }

    override fun onAttachDob() {
        val scale = stageScale
        beam.width = WIDTH * scale
        beam.height = (landscapeView.landscapeViewInfo.manifest.height - sourceY).coerceAtLeast(0f) * scale
        update()
    }

    override fun onUpdate(delta: FrameDelta) {
        if (delta.all || delta.light) {
            update()
        }
    }

    private fun update() {
        beam.isVisible = context.momentModel.isNight()
        beam.alpha = alpha * brightness
        applyColorTransform2(beam, pseudoZ, "light")
    }

    private companion object {
        const val WIDTH = 40f
    }
}
