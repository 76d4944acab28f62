/*
 * Each test sets the debug flag, starts a main screen with the TESTER_DC_ENABLED extra, opens the
 * debug dialog and clicks one of its list items by its text. The root-domain test follows the
 * click into the domain chooser and checks that YoModel and YoServer both take the chosen domain.
 * The dump tests wait until the expected text shows up in Robolectric's captured log. The flags
 * are static, so the @After method resets them for whichever test runs next.
 */
package app.main

import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.widget.ListView
import app.log.Logger
import core.DebugFlags
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import rs.lib.mp.pixi.SpriteTreeDumper
import yo.activity.Es3Gles
import yo.activity.MainScreenRun
import yo.activity.MainScreenRun.Companion.idleUntil
import yo.activity.MainThreadGlSurface
import yo.app.R
import yo.lib.mp.model.LocalServerRule
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.server.YoServer

/**
 * A debug build started in developer mode offers the server chooser in its debug menu; the domain
 * chosen there is the one the servers are reached at. The menu's dumps are written to the log.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MainThreadGlSurface::class, Es3Gles::class])
class ServerChooserDialogTest {
    @get:Rule
    val local = LocalServerRule()

    /**
     * JUnit runs this after each test, whether it passed or failed, so a debug flag set by one
     * test does not carry into the next.
     */
    @After
    fun releaseBuild() {
        DebugFlags.isDebug = false
        DebugFlags.developerMode = false
        Logger.isDebugEnabled = false
    }

    @Test
    fun developerModeOffersTheServerChooser() {
        DebugFlags.isDebug = true
        val main = MainScreenRun(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).putExtra("TESTER_DC_ENABLED", true))
        main.fragment.openDebugScreen()
        val menu = ShadowDialog.getLatestDialog()
        val items = menu.findViewById<ListView>(R.id.list)!!
        // first throws if no item mentions "Root domain", which fails the test.
        val rootDomain = (0 until items.adapter.count).first { items.adapter.getItem(it).toString().contains("Root domain") }
        items.performItemClick(items.adapter.getView(rootDomain, null, items), rootDomain, 0)
        // Idling the main looper lets the click's posted work show the chooser before
        // getLatestDialog reads it.
        shadowOf(Looper.getMainLooper()).idle()

        val chooser = ShadowDialog.getLatestDialog() as AlertDialog
        val domains = chooser.listView
        // The entry equal to ORIGINAL_ROOT_DOMAIN is chosen, so the asserts hold whichever domain
        // was active before.
        val original = (0 until domains.adapter.count).first { domains.adapter.getItem(it) == YoModel.ORIGINAL_ROOT_DOMAIN }
        domains.performItemClick(domains.adapter.getView(original, null, domains), original, 0)
        assertEquals(YoModel.ORIGINAL_ROOT_DOMAIN, YoModel.rootDomain)
        // The server URL is built from the server name and the root domain just chosen.
        assertEquals("http://" + YoServer.getServerName() + "." + YoModel.ORIGINAL_ROOT_DOMAIN, YoServer.getServerUrl())
        main.finish()
    }

    /** The debug dialog of a debug build started in developer mode, with its item [label] clicked. */
    private fun clickDebugItem(label: String): MainScreenRun {
        DebugFlags.isDebug = true
        val main = MainScreenRun(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).putExtra("TESTER_DC_ENABLED", true))
        main.fragment.openDebugScreen()
        val items = ShadowDialog.getLatestDialog().findViewById<ListView>(R.id.list)!!
        // The label must match exactly, unlike the "contains" match the root-domain test uses.
        val item = (0 until items.adapter.count).first { items.adapter.getItem(it).toString() == label }
        items.performItemClick(items.adapter.getView(item, null, items), item, 0)
        return main
    }

    @Test
    fun developerModesDumpSpriteTreeWritesTheTreeToTheLog() {
        val main = clickDebugItem("Dump Sprite Tree")
        val stage = checkNotNull(main.fragment.hostController.glView.stage)
        // Only the first line of a fresh dump of the same stage is compared, newline included, so
        // changes deeper in the tree between the two dumps do not matter.
        val root = SpriteTreeDumper.dump(stage).lines().first() + "\n"
        idleUntil { ShadowLog.getLogs().any { it.msg.startsWith(root) } }
        assertTrue(ShadowLog.getLogs().any { it.msg.startsWith(root) })
        main.finish()
    }

    @Test
    fun developerModesDumpOptionsWritesTheOptionsToTheLog() {
        val main = clickDebugItem("Dump Options")
        // The key is matched with its quotes, so only the options' JSON output satisfies the wait.
        idleUntil { ShadowLog.getLogs().any { it.msg.contains("\"minHoursToFillScreen\"") } }
        assertTrue(ShadowLog.getLogs().any { it.msg.contains("\"minHoursToFillScreen\"") })
        main.finish()
    }
}
