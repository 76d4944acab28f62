/*
 * Robolectric tests that build a small landscape holding a shop and a street, then drive the
 * shop's door by hand. Each test first calls openTown, which adds a named container tree,
 * initializes the town with a minimal manifest and attaches the shop; only after that is the
 * door's current clip read. The door is then checked three ways: a touch down then up opens it,
 * the same tap still works after the shop is detached and attached again, and a man taken from the
 * street is moved into the door's clip. Every test disposes the town at the end.
 */
package app.elmelor

import android.app.Application
import android.view.MotionEvent
import input.TouchMotionEvent
import landscape2.LandscapeStage
import landscape3.Landscape
import landscape3.LandscapeView
import landscapecontext.LandscapeContext
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import rs.lib.mp.json.JsonHelper
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.Stage
import street.StreetLife
import town.Man
import town.ManBody
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.moment.MomentModel

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ShopRoomTest {
    private val shop = ShopRoomA("shop", 100f)
    private val street = StreetLife("street")
    /**
     * The town's doInit makes a LandscapeView, sets it as the town's model and adds the shop and
     * the street to it; the last test passes that model to the Man.
     */
    private val town = object : Landscape() {
        override fun doInit() {
            val view = LandscapeView(this)
            setModel(view)
            view.addChild2(shop)
            view.addChild2(street)
        }
    }

    /**
     * Builds a named container and adds the given children in order, so nested calls build a tree
     * from the outside in.
     */
    private fun container(name: String, vararg children: DisplayContainer) =
        DisplayContainer().also { c -> c.name = name; children.forEach { c.addChild(it) } }

    private fun openTown() {
        val renderer = MpPixiRenderer("test", object : Stage.StageFactory {
            override fun create(renderer: MpPixiRenderer) = LandscapeStage(renderer)
        })
        // Builds the tree shop > door_day > door > body before initialize runs, so it is already
        // in place when the town is set up.
        town.addChild(container("shop", container("door_day", container("door", container("body")))))
        val manifest = LandscapeManifest()
        // A manifest with a name and a single view, "main", which is enough for initialize.
        manifest.readJson(JsonHelper.parseObject("""{"name": "Town", "views": [{"id": "main"}]}"""))
        town.initialize(LandscapeContext(renderer, MomentModel(Location(YoModel.locationManager, "test"), "test"), 1f),
            LandscapeInfo("town").also { it.manifest = manifest })
        // Attach comes after initialize, because the door is read from the shop only once the town
        // is set up.
        shop.attach()
    }

    @Test
    fun tapOnTheShopDoorOpensIt() {
        openTown()
        val door = shop.door.currentMc
        assertFalse(shop.door.isOpen())
        // Down then up, in this order and at the same point, form one tap.
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            // MotionEvent.obtain takes down time, event time, action, x, y and meta state, so both
            // events fall at time 0 at (5, 5).
            door.onMotion.dispatch(TouchMotionEvent(MotionEvent.obtain(0L, 0L, action, 5f, 5f, 0), 0L))
        }
        assertTrue(shop.door.isOpen())
        town.dispose()
    }

    @Test
    fun tapOnTheShopDoorOpensItOnceTheShopIsAttachedAgain() {
        openTown()
        // The shop goes and comes back, as with a new season's art.
        shop.detach()
        shop.attach()
        // The clip is read again after re-attaching, so the tap goes to the clip that is current
        // now.
        val door = shop.door.currentMc
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            door.onMotion.dispatch(TouchMotionEvent(MotionEvent.obtain(0L, 0L, action, 5f, 5f, 0), 0L))
        }
        assertTrue(shop.door.isOpen())
        town.dispose()
    }

    @Test
    fun aManFromTheStreetGoesInFacingFront() {
        openTown()
        val body = ManBody()
        body.addChild(container("Front"))
        body.addChild(container("Profile"))
        // The man gets the town's model, the street he belongs to and the body made above.
        val man = Man(town.model, street, body)
        street.getContentContainer().addChild(man)
        shop.door.enter(man)
        // Entering moves the man out of the street's content container and into the door's current
        // clip.
        assertSame(shop.door.currentMc, man.parent)
        // Children are indexed in the order they were added: 0 is Front and 1 is Profile, so only
        // the front view may be visible.
        assertTrue(body.children[0].isVisible && !body.children[1].isVisible)
        assertTrue(shop.door.isEntered())
        town.dispose()
    }
}
