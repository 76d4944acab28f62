package birds

import app.bird.Bird
import app.bird.BirdSoundController
import app.bird.Vector3
import app.tasks.SoundManager
import random.RandomGenerator
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.SubTextureAnimation
import rs.lib.mp.pixi.TextureRegion
import time.Ticker
import kotlin.math.PI
import kotlin.math.sin

/**
 * A flock of birds flapping through [frames]. While playing it flies right at [speed] (stage units
 * a second), each bird bobbing along a wave [waveWidth] long and [waveHeight] high, and starts
 * over at the left of its flight range once it has crossed it.
 */
class BirdSprite(private val frames: Array<TextureRegion>, private val ticker: Ticker) : DisplayContainer() {
    var waveHeight = 20f
    var waveWidth = 20f
    var speed = 200f
    private var tint = CROW_COLOR
    private var rangeHeight = 0f
    private var rangeWidth = 0f
    private var distance = 0f
    private var play = false
    private val tick: (Long) -> Unit = { onTick() }
    private var species = "crow"

    /** The calls of the birds, each at its bird's height (z) above the flock. */
    private val calls = ArrayList<Pair<Vector3, BirdSoundController>>()

    /** Crows are drawn dark, seagulls white. */
    fun setSpecies(value: String) {
        tint = if (value == "seagull") SEAGULL_COLOR else CROW_COLOR
        species = value
        calls.clear()
        for (bird in children) {
            bird.setColor(tint)
            addCall()
        }
    }

    private fun addCall() {
        val height = Vector3()
        val call = BirdSoundController(Bird(species, this, height, this))
        call.reset()
        calls.add(Pair(height, call))
    }

    fun setFlockSize(count: Int) {
        while (children.size > count) {
            removeChild(children[children.size - 1])
            calls.removeAt(calls.size - 1)
        }
        while (children.size < count) {
            val bird = SubTextureAnimation(frames)
            bird.setColor(tint)
            bird.gotoFrame((RandomGenerator.nextFloat() * frames.size).toInt())
            addChild(bird)
            addCall()
        }
        randomize()
    }

    /**
     * The birds spread over [height] above the flock's y, and the flock flies [width] before it
     * starts over.
     */
    fun setFlightRange(height: Float, width: Float) {
        rangeHeight = height
        rangeWidth = width
    }

    /** Scatters the birds around the flock and puts the flock at a random point of its flight. */
    fun randomize() {
        for (bird in children) {
            bird.x = RandomGenerator.nextFloat() * waveWidth * 4
            bird.y = -RandomGenerator.nextFloat() * rangeHeight / 4
        }
        distance = RandomGenerator.nextFloat() * rangeWidth
        x = distance
    }

    fun setPlay(value: Boolean) {
        if (play == value) return
        play = value
        if (value) ticker.onTick.add(tick) else ticker.onTick.remove(tick)
    }

    override fun dispose() {
        setPlay(false)
        super.dispose()
    }

    private fun onTick() {
        distance += speed * ticker.delta / 1000f
        if (rangeWidth > 0 && distance > rangeWidth) {
            distance = 0f
        }
        x = distance
        for ((i, bird) in children.withIndex()) {
            val phase = (distance + i * waveWidth) / waveWidth * PI.toFloat()
            bird.pivotY = sin(phase) * waveHeight / 2
            (bird as SubTextureAnimation).gotoFrame((ticker.time / FLAP_MS + i).toInt())
            val (height, call) = calls[i]
            height.z = -bird.y
            call.update(ticker.delta)
        }
    }

    /** The height the birds spread over. */
    val flyHeight: Float
        get() = rangeHeight

    /** The width the flock flies across. */
    val width: Float
        get() = rangeWidth

    /** Plays the birds' calls; none while unset. */
    var soundManager: SoundManager? = null

    fun getSoundTask(): SoundManager? = soundManager

    private companion object {
        const val CROW_COLOR = 0x202020
        const val SEAGULL_COLOR = 0xffffff
        const val FLAP_MS = 80L
    }
}
