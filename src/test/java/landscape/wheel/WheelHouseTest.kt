/*
 * Checks that a tap opens only the door that was tapped. It builds a named display tree with a
 * clock and three doors, each nested door_day, door and body. An anonymous Landscape's doInit puts
 * a WheelHouse into its LandscapeView. After the station is initialized and the house attached, a
 * down and then an up touch are dispatched to door2's current clip. Door2 must then be open and
 * door1 still shut.
 */
package landscape.wheel

import android.app.Application
import android.os.Looper
import android.view.MotionEvent
import app.sound.AndroidSoundManager
import core.AppHolder
import input.TouchMotionEvent
import landscape2.LandscapeStage
import landscape3.Landscape
import landscape3.LandscapeView
import landscapecontext.LandscapeContext
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import rs.lib.mp.json.JsonHelper
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.Stage
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.moment.MomentModel

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class WheelHouseTest {
    /**
     * Gives a new DisplayContainer a name and adds the children in the order given.
     */
    private fun container(name: String, vararg children: DisplayContainer) =
        DisplayContainer().also { c -> c.name = name; children.forEach { c.addChild(it) } }

    /**
     * Every door has the same nesting of four containers, so only the outer name differs between
     * door1, door2 and door3.
     */
    private fun door(name: String) = container(name, container("door_day", container("door", container("body"))))

    @Test
    fun tapOnTheStationHousesSecondDoorOpensIt() {
        AppHolder.attach(RuntimeEnvironment.getApplication())
        val house = WheelHouse("house", 100f)
        val station = object : Landscape() {
            override fun doInit() {
                val view = LandscapeView(this)
                setModel(view)
                view.addChild2(house)
            }
        }
        val renderer = MpPixiRenderer("test", object : Stage.StageFactory {
            override fun create(renderer: MpPixiRenderer) = LandscapeStage(renderer)
        })
        // The tree is added before initialize and attach, so its named children already exist when
        // the house sets itself up.
        station.addChild(container("house", container("clock", container("face"), container("hour_handle"), container("minute_handle")),
            door("door1"), door("door2"), door("door3")))
        val manifest = LandscapeManifest()
        manifest.readJson(JsonHelper.parseObject("""{"name": "Station", "views": [{"id": "main"}]}"""))
        val context = LandscapeContext(renderer, MomentModel(Location(YoModel.locationManager, "test"), "test"), 1f)
        context.soundManager = AndroidSoundManager(RuntimeEnvironment.getApplication(), "sound")
        station.initialize(context, LandscapeInfo("station").also { it.manifest = manifest })
        // The house is attached only after the landscape is initialized with its context.
        house.attach()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            // The events go straight to door2's onMotion signal at (5, 5), so no hit testing picks
            // the target.
            house.door2.currentMc.onMotion.dispatch(TouchMotionEvent(MotionEvent.obtain(0L, 0L, action, 5f, 5f, 0), 0L))
        }
        assertTrue(house.door2.isOpen())
        assertFalse(house.door1.isOpen())
        station.dispose()
        // Idles after dispose so that work posted by dispose runs inside this test.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
