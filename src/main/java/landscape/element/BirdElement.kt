/*
 * Draws a flock of birds near the landscape horizon and keeps it in step with the time of day and
 * the weather. Attaching and each full or light frame update rerun updateFlock, which draws a
 * flock size, shows or hides the single BirdSprite through setBirdVisible, and refreshes its tint.
 * The sprite is built in addBird only on a change from hidden to shown, and it is disposed on hide
 * or detach, so bird is non-null exactly while birds are shown. Species and offsets are read only
 * in addBird, so later changes wait for the next rebuild.
 */
package landscape.element

import birds.BirdSprite

import geom.Vector2

import kotlin.math.floor
import kotlin.math.min

import landscape3.LandscapePart

import landscapecontext.FrameDelta

import landscape2.LandscapeStage

import random.RandomGenerator

class BirdElement(scale: Float, name: String?, tag: String?) : LandscapePart(name, tag) {
    @JvmField
    var birdName = "crow"
    private var offsetX2 = 0f
    private var offsetY2 = 0f
    private var bird: BirdSprite? = null
    /**
     * Divides the flight speed in addBird and is the depth passed when looking up the tint.
     */
    private val sizeFactor = scale
    private var flockSize = 0

    init {
        this.scale = scale
    }

    private fun addBird() {
        // This local scale is the stage scale, shadowing the element's own scale property.
        val scale = stageScale
        val container = getContainer()
        val horizonY = container.globalToLocal(Vector2(0f, landscapeView.horizonY)).y
        val height = landscapeView.horizonHeight.toFloat()
        val x = offsetX2 * scale
        // Example: a horizon at local y 400 with offsets x 10 and y 5 at scale 2 gives x 20 and y
        // 400 - 20 + 10 = 390.
        val y = horizonY - x + offsetY2 * scale
        val atlas = checkNotNull(LandscapeStage.getInstance().textureRepo.landscapeShareTask.spriteTree)
        val birdTexture = atlas.requireTextures("SimpleBird")
        val bird = BirdSprite(birdTexture, context.stage.ticker)
        bird.setSpecies(birdName)
        bird.soundManager = context.soundManager
        val waveSize = 20 * scale
        bird.waveHeight = waveSize
        bird.waveWidth = waveSize
        bird.setFlockSize(flockSize)
        // At stage scale 2 and a sizeFactor of 0.5 the speed is 2 * 200 / 0.5 = 800.
        bird.speed = scale * 200f / sizeFactor
        bird.x = 0f
        bird.y = y
        bird.setFlightRange(height, x)
        bird.randomize()
        container.addChild(bird)
        bird.setPlay(isPlaying())
        this.bird = bird
        updateBirdPosition()
    }

    private fun computeFlockSize(): Int {
        // A draw of 0.5 gives floor(6) = 6; a further draw under 0.02 replaces the count with 12.
        var count = floor(4f + RandomGenerator.nextFloat() * 4f).toInt()
        if (RandomGenerator.nextFloat() < 0.02) {
            count = 12
        }
        val weather = context.momentModel.weather
        if (!weather.have) {
            return count
        }
        // do not show birds under extreme temperatures
        val temperature = weather.temperature.value
        if (!temperature.isNaN() && (temperature < -6f || temperature > 30f)) return 0
        // do not show birds under high wind
        val windSpeed = weather.wind.speed.value
        // A wind of 12 sets the flock to 5, and a wind above 15 removes it.
        if (windSpeed > 10) {
            if (windSpeed > 15) {
                return 0
            }
            count = 5
        }
        // reduce flock size under light precipitation
        val precipitation = weather.sky.precipitation
        if (precipitation.have && "light" == precipitation.intensity) {
            return min(count, 5)
        }
        return count
    }

    private fun updateFlock() {
        var flock = !context.momentModel.isNight()
        flockSize = 0
        if (flock) {
            flockSize = computeFlockSize()
        }
        // A zero count from the weather rules hides the birds just as night does.
        if (flockSize == 0) flock = false
        setBirdVisible(flock)
        if (!flock) return
        val bird = this.bird ?: return
        updateBirdPosition()
        bird.setFlockSize(flockSize)
    }

    private fun updateBirdPosition() {
        val bird = checkNotNull(this.bird)
        context.findColorTransform(bird.requestColorTransform(), sizeFactor)
        bird.applyColorTransform()
    }

    private fun setBirdVisible(visible: Boolean) {
        // Nothing happens when the sprite's presence already matches the request.
        if ((this.bird != null) == visible) {
            return
        }
        if (!visible) {
            val bird = this.bird
            bird?.dispose()
            this.bird = null
            return
        }
        addBird()
    }

    override fun onDetach() {
        setBirdVisible(false)
    }

    override fun onUpdate(delta: FrameDelta) {
        if (!delta.all && !delta.light) {
            return
        }
        updateFlock()
    }

    override fun onVisibilityChanged(visible: Boolean) {
        this.bird?.setPlay(isPlaying())
    }

    var species: String
        get() = birdName
        set(value) {
            birdName = value
        }

    @JvmName("setFlockOffsetX")
    fun setOffsetX(x: Float) {
        offsetX2 = x
    }

    @JvmName("setFlockOffsetY")
    fun setOffsetY(y: Float) {
        offsetY2 = y
    }

    override fun onAttached() {
        updateFlock()
    }

    companion object
}
