/*
 * Shows a smoke plume sprite above a fire whose on/off state follows a fixed FireMonitor schedule
 * tied to the landscape moment. onStart must run first, since it creates the lateinit monitor and
 * sprite. onAttachDob then adds the sprite, listens to the monitor and tunes the smoke to wind,
 * temperature and light. Weather changes retune the smoke, light changes only recolor it, and
 * monitor changes toggle emission through updatePlayState.
 */
package ambience

import app.time.FireEvent
import app.time.FireMonitor
import core.DebugFlags
import landscape3.LandscapePart
import particles.SmokeSprite
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.TextureBinding
import landscape2.LandscapeStage
import yo.lib.mp.gl.landscape.context.LandscapeContextDelta

class FireSmoke(pseudoZ: Float) : LandscapePart("smoke") {
    init {
        this.pseudoZ = pseudoZ
    }

    private lateinit var smoke: SmokeSprite
    private lateinit var fireMonitor: FireMonitor
    private val monitorListener = MonitorListener()

    private val isFireOn: Boolean
        get() = fireMonitor.getState() == "on" || forceFireOn

    private fun updateSmoke() {
        // NaN wind counts as 0 and NaN temperature as 10, so the sprite always receives numbers.
        var windSpeed = context2.getWindSpeed()
        if (windSpeed.isNaN()) {
            windSpeed = 0f
        }
        var temperature = context2.weather.temperature.value
        if (temperature.isNaN()) {
            temperature = 10f
        }
        val effectiveTemperature = if (DebugFlags.debugMode) 5f else temperature
        smoke.setTemperature(effectiveTemperature)
        updateColors()
        val isSetSpeed = smoke.getWindSpeed() != windSpeed
        if (isSetSpeed) {
            smoke.setWindSpeed(windSpeed)
        }

        // A changed wind speed restarts a burning plume with clear and prewarm.
        if (isFireOn && isSetSpeed) {
            smoke.clear()
            smoke.prewarm()
        }

        updatePlayState()
    }

    override fun onDetach() {
        getContainer().removeChild(smoke)
        fireMonitor.onChange.remove(monitorListener)
    }

    override fun onDispose() {
        // Nothing was created unless onStart ran.
        if (!started) return
        fireMonitor.dispose()
        smoke.dispose()
    }

    override fun onUpdate(delta: LandscapeContextDelta) {
        if (delta.all || delta.weather) {
            updateSmoke()
        } else if (delta.light) {
            updateColors()
        }
    }

    override fun onVisibilityChanged(visible: Boolean) {
        smoke.play = visible && isFireOn
    }

    override fun onStart() {
        val fireMonitor = FireMonitor()
        this.fireMonitor = fireMonitor
        // Three on periods, each closed by an off event.
        fireMonitor.setSchedule(
            listOf(
                FireEvent(7f, "on"),
                FireEvent(10f, "off"),
                FireEvent(14f, "on"),
                FireEvent(16.083f, "off"),
                FireEvent(19f, "on"),
                FireEvent(20f, "off"),
            ),
        )
        fireMonitor.setMoment(context2.momentModel.moment)
        val landscapeStage = LandscapeStage.getInstance()
        val atlas = (landscapeStage.textureRepo.getSpriteTreeTask().spriteTree as TextureBinding)
        smoke = SmokeSprite(atlas.requireTextures("Puff2"))
        smoke.scaleX = stageScale
        smoke.scaleY = stageScale
    }

    override fun onAttachDob() {
        getContainer().addChild(smoke)
        fireMonitor.onChange.add(monitorListener)
        updateSmoke()
        smoke.play = isPlaying() && isFireOn
    }

    private inner class MonitorListener : ObjectEventListener<FireEvent> {
        override fun onEvent(value: FireEvent) = updatePlayState()
    }

    private fun updateColors() {
        // Winter seasons use the snow color scheme and all others use ground, computed at this
        // part's pseudoZ.
        val season = if ("winter" == context2.getSeasonInfo().seasonId) "snow" else "ground"
        val transform = smoke.requestColorTransform()
        context2.computeColorTransform(transform, pseudoZ, season)
        smoke.applyColorTransform()
    }

    private fun updatePlayState() {
        val play = isFireOn
        // Returns without change when emission already matches the fire state; otherwise the old
        // particles are cleared, and prewarm runs only when turning on.
        if (smoke.isEmitting() == play) {
            return
        }

        smoke.clear()
        if (play) {
            smoke.prewarm()
        }
        smoke.play = play
    }

    companion object {
        /**
         * Read once when the companion initializes, so with debug mode on the fire counts as
         * burning regardless of the schedule.
         */
        private val forceFireOn = DebugFlags.debugMode
    }
}
