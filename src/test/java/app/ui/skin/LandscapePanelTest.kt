/*
 * Checks how a LandscapePanel reacts to a landscape task that fails. After the error, the panel
 * should show a label with the landscape's name and the error, and a visible retry button.
 * Clicking that button retries the task to success, and the panel then hides. The stage gets a
 * SkinManager with a medium font and a small ui texture whose atlas has "reserved" and "reload"
 * regions, and a native landscape is opened through the nest.
 */
package app.ui.skin

import android.app.Application
import android.os.Looper
import app.ui.button.PressButton
import app.ui.button.SkinManager
import core.AppHolder
import graphics.sprite.FontStyle
import landscape2.LandscapeStage
import landscape3.Landscape
import landscape3.LandscapeNest
import landscape3.LandscapeView
import landscape3.OpenLandscapeTask
import landscapecontext.LandscapeContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import rs.lib.mp.RsError
import rs.lib.mp.json.JsonHelper
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.Stage
import rs.lib.mp.pixi.UiAtlas
import rs.lib.mp.task.Task2
import textures.TextureAtlas
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.lib.mp.model.landscape.NativeLandscapeIds
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.moment.MomentModel
import java.io.StringReader

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LandscapePanelTest {
    /**
     * A Landscape whose doInit only sets a bare LandscapeView as its model.
     */
    private class PlainLandscape : Landscape() {
        override fun doInit() {
            setModel(LandscapeView(this))
        }
    }

    /** Fails its first load; a retry loads it. */
    private class FlakyTask : Task2() {
        override fun doStart() {
            // The first start ends in the "Can't load" error that the panel's label shows.
            errorFinish(RsError("load", "Can't load"))
        }

        /**
         * A retry finishes the task successfully, whatever the value of restart.
         */
        override fun doRetry(restart: Boolean) {
            done()
        }
    }

    @Test
    fun failedLoadShowsTheLandscapeAndErrorAndRetryLoadsIt() {
        AppHolder.attach(RuntimeEnvironment.getApplication())
        val renderer = MpPixiRenderer("test", object : Stage.StageFactory {
            override fun create(renderer: MpPixiRenderer) = LandscapeStage(renderer)
        })
        val stage = renderer.stage as LandscapeStage
        stage.hitTester.rootControl = object : SkinManager() {
            override fun buildSkin() {
            }
        }.also {
            it.mediumFontStyle = FontStyle("sans-serif", 12)
        }
        // A 16×8 texture holding two 8×8 regions: "reload" on the left and "reserved" on the
        // right.
        val texture = MpTexture("ui", renderer.textureManager, 16, 8, 4, 0, 0)
        renderer.textureManager.registerTexture(texture)
        stage.uiAtlas = UiAtlas(texture, TextureAtlas.parse(StringReader(
            """<TextureAtlas><SubTexture name="reserved" x="8" y="0" width="8" height="8"/><SubTexture name="reload" x="0" y="0" width="8" height="8"/></TextureAtlas>""")), 0)
        // The same ui atlas is used as the glyph texture.
        renderer.fontManager.setTexture(stage.uiAtlas)
        val id = NativeLandscapeIds.NATIVE_ID_PREFIX + "panel"
        val manifest = LandscapeManifest()
        manifest.readJson(JsonHelper.parseObject("""{"name": "Plain", "views": [{"id": "main"}]}"""))
        LandscapeInfoCollection.put(LandscapeInfo(id).also {
            it.manifest = manifest
            it.defaultView
        })
        val context = LandscapeContext(renderer, MomentModel(Location(YoModel.locationManager, "test"), "test"), 1f)
        context.getLandscapeRegistry().putBuilder(id) { PlainLandscape() }
        val nest = LandscapeNest(context)
        OpenLandscapeTask(nest, id).start()
        shadowOf(Looper.getMainLooper()).idle()
        // Kept off stage: attaching the landscape draws from the sky atlas the tests don't have.
        nest.stage = stage
        // LandscapePanel is made as an anonymous subclass with no overrides.
        val panel = object : LandscapePanel(nest) {}
        stage.addChild(panel)
        // The task is marked as retryable by the user, and the retry button is then expected to be
        // visible.
        val task = FlakyTask().apply { userCanRetryAfterError = true }
        // The task is added and the looper idled before it starts, so the error comes after the
        // panel has had a turn of the main looper.
        nest.landscape.addTask(task)
        shadowOf(Looper.getMainLooper()).idle()
        task.start()
        shadowOf(Looper.getMainLooper()).idle()

        // In child order, buttons[0] carries the message label and buttons[1] is the retry button.
        val buttons = checkNotNull(panel.getContent()).children.filterIsInstance<PressButton>()
        assertTrue(panel.isVisible)
        // The landscape's manifest name, a newline, then the error message.
        assertEquals("Landscape \"Plain\"\nCan't load", buttons[0].requireLabel().text)
        assertTrue(buttons[1].isVisible)

        // clicked is dispatched directly, so no hit testing is involved.
        buttons[1].clicked.dispatch(buttons[1])
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(task.isSuccess)
        assertFalse(panel.isVisible)
    }
}
