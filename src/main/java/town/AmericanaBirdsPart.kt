/*
 * Shows four birds in the landscape only on days where isNotableDate(1) holds and it is not night,
 * and disposes them otherwise. birdsActive records whether birds exist; updateBirds runs on attach
 * and on day or weather changes and adds or removes birds only when that state flips. onDetach
 * removes any live birds and clears the flag, so a later attach builds them again.
 */
package town

import app.pumpkin.PumpkinActor
import util.RandomUtils
import landscape3.LandscapePart
import landscapecontext.FrameDelta

class AmericanaBirdsPart : LandscapePart() {
    private var birdsActive = false
    private val birds = ArrayList<PumpkinActor>()

    override fun onDetach() {
        if (birdsActive) {
            birdsActive = false
            removeBirds()
        }
    }

    override fun onUpdate(delta: FrameDelta) {
        if (delta.dayChanged || delta.weatherChanged) {
            updateBirds()
        }
    }

    override fun onAttachDob() {
        updateBirds()
    }

    private fun updateBirds() {
        val context = landscape.context
        val day = context.momentModel.day
        val flag = day.isNotableDate(1) && !context.momentModel.isNight()
        // No state change means no work, so birds are never added twice.
        if (birdsActive == flag) return
        birdsActive = flag
        if (birdsActive) {
            addBirds()
        } else {
            removeBirds()
        }
    }

    private fun addBirds() {
        val modelChecked = landscapeView
        val landscape = modelChecked.landscape
        // Placement needs the landscape's projector; without it adding fails.
        val projector = landscape.model.projector ?: throw IllegalStateException("Required value was null.")

        var bird = createBird()
        // A random tilt of -10 to 10 degrees is turned into radians; 10 degrees gives about 0.175.
        bird.rotation = (RandomUtils.randomInRange(-10.0f, 10.0f) * Math.PI / 180).toFloat()
        // Depth comes from a scaled screen Y through the projector; this bird is pushed 50 scaled
        // units further and shifted 25 scaled units down.
        bird.worldZ = projector.screenYToWorldZ(1120 * stageScale) + 50 * stageScale
        bird.screenX = 218 * stageScale
        bird.y += 25 * stageScale
        bird.scale = 1.2f
        addBird(bird)

        bird = createBird()
        bird.rotation = (RandomUtils.randomInRange(-10.0f, 10.0f) * Math.PI / 180).toFloat()
        bird.worldZ = projector.screenYToWorldZ(1139 * stageScale)
        bird.screenX = 540 * stageScale
        bird.scale = 1.2f
        addBird(bird)

        bird = createBird()
        bird.rotation = (RandomUtils.randomInRange(-10.0f, 10.0f) * Math.PI / 180).toFloat()
        bird.worldZ = projector.screenYToWorldZ(1130 * stageScale)
        bird.screenX = 840 * stageScale
        bird.scale = 0.9f
        addBird(bird)

        bird = createBird()
        bird.rotation = (RandomUtils.randomInRange(-10.0f, 10.0f) * Math.PI / 180).toFloat()
        bird.worldZ = projector.screenYToWorldZ(1250 * stageScale)
        bird.screenX = 450 * stageScale
        bird.scale = 1.5f
        addBird(bird)
    }

    private fun addBird(bird: PumpkinActor) {
        getContainer().addChild(bird)
        birds.add(bird)
    }

    private fun createBird(): PumpkinActor {
        val bird = PumpkinActor(landscapeView)
        // Z-order updates keep each bird sorted by depth among the container's children.
        bird.isZOrderUpdateEnabled = true
        return bird
    }

    private fun removeBirds() {
        val length = birds.size
        for (i in 0 until length) {
            // Each bird is disposed, then the list is cleared so the next addBirds starts empty.
            birds[i].dispose()
        }
        birds.clear()
    }
}
