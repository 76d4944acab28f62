package app.scene.decor

import android.app.Application
import app.house.HouseBase
import landscape.RoomWindow
import landscape2.LandscapeStage
import landscape3.Landscape
import landscape3.LandscapeView
import landscapecontext.LandscapeContext
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import rs.lib.mp.json.JsonHelper
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.Stage
import rs.lib.mp.pixi.UiAtlas
import textures.TextureAtlas
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.lib.mp.model.landscape.LandscapeTransform
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.moment.MomentModel
import java.io.StringReader

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DecorationSceneTest {
    @Test
    fun litWindowSendsAFigureAcrossAfterItsDelay() {
        val renderer = MpPixiRenderer("test", object : Stage.StageFactory {
            override fun create(renderer: MpPixiRenderer) = LandscapeStage(renderer)
        })
        val texture = MpTexture("ui", renderer.textureManager, 8, 8, 4, 0, 0)
        renderer.textureManager.registerTexture(texture)
        val figures = listOf("reserved", "ManThinProfile", "ManThickProfile", "WomanOnionProfile", "WomanShortHairProfile",
            "ManThinFront", "ManThickFront", "WomanOnionFront", "WomanShortHairFront", "CatShadow")
        val regions = figures.joinToString("") { """<SubTexture name="$it" x="0" y="0" width="8" height="8"/>""" }
        (renderer.stage as LandscapeStage).uiAtlas = UiAtlas(texture, TextureAtlas.parse(StringReader("<TextureAtlas>$regions</TextureAtlas>")), 0)
        val house = object : HouseBase("house", 100f) {
            lateinit var window: RoomWindow
            override fun onPrepare() {
                window = getFactory().createWindow(getFactory().createRoomPart(), "w1")
            }
        }
        val town = object : Landscape() {
            override fun doInit() {
                setModel(LandscapeView(this))
                rootPart.addChild2(house)
            }
        }
        val manifest = LandscapeManifest()
        manifest.readJson(JsonHelper.parseObject("""{"name": "Town", "views": [{"id": "main"}]}"""))
        town.initialize(LandscapeContext(renderer, MomentModel(Location(YoModel.locationManager, "test"), "test"), 1f),
            LandscapeInfo("town").also { it.manifest = manifest })
        town.model.setHeight(450)
        town.transform = LandscapeTransform()
        val scene = house.window.scene as DecorationScene
        scene.width = 100f
        scene.height = 30f
        scene.enabled = true
        renderer.renderFrame(1000)
        renderer.renderFrame(41000)
        // The delay is at most 40 s; then a passer-by, a mower or a cat shadow enters the glass.
        assertEquals(1, scene.children.size)
        renderer.renderFrame(101000)
        assertEquals(0, scene.children.size)
        town.dispose()
    }
}
