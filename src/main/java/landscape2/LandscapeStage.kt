package landscape2

import app.ui.button.FocusManager
import app.weather.panel.LabelFormatter
import rs.lib.mp.pixi.KeyEvent2
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.Stage
import rs.lib.mp.pixi.UiAtlas
import yo.lib.mp.model.ui.WeatherIconPicker

class LandscapeStage(renderer: MpPixiRenderer) : Stage(renderer) {
    companion object {
        fun getStage(): LandscapeStage {
            return Stage.instance as LandscapeStage
        }

        fun getInstance(): LandscapeStage = getStage()

        fun requireInstance(): LandscapeStage = getStage()
    }

    /**
     * Id of the physics world the current landscape lives in, 0 while there is none
     */
    var worldId = 0L

    /**
     * The atlas the skins take their art from: the UI atlas
     */
    val skinAtlas: UiAtlas
        get() = uiAtlas

    fun getAtlas(): UiAtlas = uiAtlas

    /**
     * The atlas of the app's own UI art, set once the preload has loaded it.
     */
    var uiAtlas: UiAtlas
        get() = checkNotNull(renderTarget) as UiAtlas
        set(value) {
            renderTarget = value
        }

    val textureRepo: LandscapeTextureRepo = LandscapeTextureRepo(renderer)

    val atlasSet = AtlasSet(textureRepo)

    val weatherIconPicker: WeatherIconPicker by lazy { createIconPicker() }
    val auxPicker: LabelFormatter by lazy { createAuxPicker() }

    private fun createIconPicker(): WeatherIconPicker {
        return WeatherIconPicker()
    }

    private fun createAuxPicker(): LabelFormatter {
        return LabelFormatter()
    }

    fun handleEvent(rsEvent: KeyEvent2, time: Long): Boolean {
        // The layout handler sees every key event before the consumed check, even ones that end up
        // handled elsewhere.
        dispatchKeyEvent(rsEvent)
        var result = false
        if (rsEvent.consumed) {
          return  true
        }
        // Assumes the hit tester's focus manager is set; a disposed one throws here.
        result = (hitTester.stageListener as FocusManager).onKeyEvent(rsEvent)
        return result
    }

    override fun doDispose() {
        renderQueue.releaseCapture()
        // Disposing the auxPicker and weatherIconPicker lazies creates them if they were never
        // used.
        textureRepo.disposeTextures()
        auxPicker.clear()
        weatherIconPicker.dispose()
        super.doDispose()
    }

    /**
     * The atlas the buttons' icons are cut from: the UI atlas.
     */
    val iconAtlas: UiAtlas
        get() = uiAtlas

    val weatherErrors = WeatherErrorTexts()

    fun requireAtlas(): UiAtlas = uiAtlas

    fun getResources(): LandscapeTextureRepo = textureRepo
}
