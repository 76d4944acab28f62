/*
 * Shows chimney smoke that follows a randomized fire schedule and the weather. onStart builds the
 * on/off schedule once, then a new FireMonitor fed with the current moment, then the SmokeSprite.
 * onAttached adds that sprite, listens for fire state changes, and applies temperature, wind and
 * tint, so onStart must run first. Full or weather updates refresh the temperature, and light
 * updates refresh only the tint. The smoke runs while the part is playing and the monitor reports
 * on, or when a force flag is set.
 */
package landscape.element

import java.util.ArrayList

import core.DebugFlags

import app.time.FireEvent
import app.time.FireMonitor

import landscape3.LandscapePart
import landscape3.LandscapeRoot

import landscapecontext.FrameDelta

import landscape2.LandscapeStage

import util.RandomUtils

import rs.lib.mp.event.EventListener

import particles.SmokeSprite

/**
 * Smoke over a chimney.
 * @param pseudoZ pseudo z position
 */
class ChimneySmokeElement(pseudoZ: Float, name: String? = "smoke") : LandscapePart(name) {
    private var offsetX3 = 0f
    private var offsetY3 = 0f
    lateinit var smoke: SmokeSprite
    private lateinit var fireMonitor: FireMonitor
    private lateinit var events: List<FireEvent>
    private val listener = object : EventListener<FireEvent> {
        // A fire state change only starts or stops the sprite; the temperature is not reapplied.
        override fun onEvent(value: FireEvent) {
            updateVisibility()
        }
    }

    init {
        super.pseudoZ = pseudoZ
    }

    private fun shouldSmoke(): Boolean {
        if (isPlaying() && fireMonitor.getState() == "on") {
            return true
        }
        return forceOn || DebugFlags.forceSmoke
    }

    private fun createEvents() {
        // Builds three on/off pairs. Each off time lies at least 0.5 after its on time and below a
        // cap; for example, on at 8 gives off between 8.5 and 10.
        val events2 = ArrayList<FireEvent>()
        val ev1 = RandomUtils.randomFloat(7f, 9f)
        val ev2 = RandomUtils.randomFloat(ev1 + 0.5f, 10f)
        events2.add(FireEvent(ev1, "on"))
        events2.add(FireEvent(ev2, "off"))

        val ev3 = RandomUtils.randomFloat(13f, 15f)
        val ev4 = RandomUtils.randomFloat(ev3 + 0.5f, 16f)
        events2.add(FireEvent(ev3, "on"))
        events2.add(FireEvent(ev4, "off"))

        val ev5 = RandomUtils.randomFloat(17f, 21f)
        val ev6 = RandomUtils.randomFloat(ev5 + 0.5f, 23f)
        events2.add(FireEvent(ev5, "on"))
        events2.add(FireEvent(ev6, "off"))

        events = events2
    }

    private fun updateTemperature() {
        var wind = this.context.getWindSpeed()
        // Missing readings fall back to calm wind and a temperature of 10, so the sprite always
        // gets numbers.
        if (wind.isNaN()) wind = 0f
        var temperature = context.weather.temperature.value
        if (temperature.isNaN()) temperature = 10f
        if (forceOn) temperature = -20f
        smoke.setTemperature(temperature)
        updateColorTransform()
        // The wind is pushed only when it differs from the sprite's current value.
        if (smoke.getWindSpeed() != wind) {
            smoke.setWindSpeed(wind)
        }
        updateVisibility()
    }

    private fun updateColorTransform() {
        val ct = smoke.requestColorTransform()
        context.findColorTransform(ct, distance())
        smoke.applyColorTransform()
    }

    private fun updateVisibility() {
        val smoking = shouldSmoke()
        // The sprite starts or stops only on a change, so repeated updates do not restart a
        // running puff.
        if (smoke.isActive() == smoking) return
        if (!smoking) smoke.stop()
        if (smoking) smoke.start()
        smoke.setPlay(smoking)
    }

    override fun onAttached() {
        getContainer().addChild(smoke)
        fireMonitor.onStateChange.add(listener)
        updateTemperature()
    }

    override fun onDetach() {
        getContainer().removeChild(smoke)
        // The sprite is removed but not disposed, so it can be attached again; disposal happens in
        // onDispose.
        fireMonitor.onStateChange.remove(listener)
    }

    override fun onDispose() {
        // fireMonitor and smoke exist only after onStart, so disposing an unstarted part skips
        // them.
        if (!started) return
        fireMonitor.dispose()
        smoke.dispose()
    }

    override fun onStart() {
        // The schedule survives restarts; only the monitor and the sprite are rebuilt.
        if (!::events.isInitialized) {
            createEvents()
        }

        val monitor = FireMonitor().also { this.fireMonitor = it }
        monitor.setEvents(events)
        fireMonitor.setMoment(this.context.momentModel.moment)

        val atlas = checkNotNull(LandscapeStage.getInstance().getResources().getCommonAssets().textureAtlas)

        val smokeData = atlas.getTextures("Puff2")
        val smoke = SmokeSprite(smokeData)
        smoke.autoPlay = false
        val scale = computeScale()
        smoke.x = offsetX3 * scale
        // The offsets are scaled once here; later changes go through setPosition.
        smoke.y = offsetY3 * scale
        this.smoke = smoke
    }

    override fun onUpdate(delta: FrameDelta) {
        if (delta.all || delta.weather) {
            updateTemperature()
        }
        else if (delta.light) {
            updateColorTransform()
        }
    }

    override fun onVisibilityChanged(visible: Boolean) {
        updateVisibility()
    }

    fun setPosition(x: Float, y: Float) {
        offsetX3 = x
        offsetY3 = y
        // Before attach only the offsets are stored. Once attached, x and y are applied
        // with the scale used in onStart.
        if (attached) {
            val scale = computeScale()
            smoke.x = x * scale
            smoke.y = y * scale
        }
    }

    companion object {
        private var forceOn = false

        /**
         * @param pseudoZ for smoke - over chimney
         */
        fun addSmokeTo(parent: LandscapePart, x: Float, y: Float, pseudoZ: Float) {
            // Simplified landscapes get no smoke at all.
            if (LandscapeRoot.isSimplified()) return

            val smoke = ChimneySmokeElement(pseudoZ)
            smoke.setPosition(x, y)
            parent.addPart(smoke)
        }
    }
}
