/*
 * Starts the main screen from landscape links and reads the intents it starts. The first test
 * checks the card's extras for a link with a "#commento-" anchor. It then checks a second link
 * delivered to the running activity through newIntent. The second test presses Back on the main
 * activity after the first card and sends a photo landscape link. It waits for the organizer's
 * category list to lay out a row titled "Group 3".
 */
package app.main

import android.content.Intent
import yo.lib.mp.model.landscape.LandscapeServer
import yo.app.R
import androidx.recyclerview.widget.RecyclerView
import android.widget.TextView
import android.net.Uri
import app.landscape.ui.LandscapeViewItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import yo.activity.Es3Gles
import yo.activity.MainScreenRun
import yo.activity.MainThreadGlSurface
import yo.host.ui.landscape.card.CalreNoActivity
import yo.lib.mp.model.LocalServerRule
import yo.lib.mp.model.YoModel

/**
 * A landscape link opens that landscape's card: at the start with a comment's anchor, scrolled to
 * the comment to reply to; to the app already running, over the organizer already open. A second
 * link after the organizer was closed shows it again scrolled to the second landscape.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MainThreadGlSurface::class, Es3Gles::class])
class LandscapeLinkTest {
    @get:Rule
    val local = LocalServerRule()

    @Test
    fun aLandscapeLinkOpensItsCard() {
        val url = "http://landscape." + YoModel.rootDomain + "/l/634"
        val main = MainScreenRun(Intent(Intent.ACTION_VIEW, Uri.parse("$url#commento-42")))
        try {
            // The link at start makes the main activity start the card activity.
            val card = main.nextStarted()
            assertEquals(CalreNoActivity::class.java.name, card.component?.className)
            // The item extra is a JSON string, and its landscapeId is the link without the
            // "#commento-42" fragment.
            assertEquals(url, LandscapeViewItem.fromJsonString(card.getStringExtra("item")!!).landscapeId)
            // The anchor "#commento-42" yields commentHex "42" and turns scrollToComments on.
            assertEquals("42", card.getStringExtra("commentHex"))
            assertTrue(card.getBooleanExtra("scrollToComments", false))

            val other = "http://landscape." + YoModel.rootDomain + "/l/1717"
            main.controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(other)))
            val second = main.nextStarted()
            assertEquals(other, LandscapeViewItem.fromJsonString(second.getStringExtra("item")!!).landscapeId)
            // A link with no anchor leaves scrollToComments false. The default of true makes a
            // missing extra fail too.
            assertFalse(second.getBooleanExtra("scrollToComments", true))
        } finally {
            main.finish()
        }
    }

    @Test
    fun aSecondLinkScrollsTheOrganizerShownAgainToItsLandscape() {
        val main = MainScreenRun(Intent(Intent.ACTION_VIEW, Uri.parse("http://landscape." + YoModel.rootDomain + "/l/101")))
        try {
            main.nextStarted()
            main.activity.onBackPressed()
            // resolvePhotoLandscapeId builds the landscape link for id "304".
            val other = LandscapeServer.resolvePhotoLandscapeId("304")
            main.controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(other)))
            main.nextStarted()
            // The second link also starts a card; the organizer is then looked up in its container
            // in the main fragment.
            val organizer = main.fragment.childFragmentManager.findFragmentById(R.id.landscape_organizer_container)!!
            val list = organizer.requireView().findViewById<RecyclerView>(R.id.categories)
            // Reads only the rows currently laid out, so "Group 3" appearing means the list was
            // scrolled to it.
            val titles = { (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.title).text.toString() } }
            MainScreenRun.idleUntil { "Group 3" in titles() }

            // titles() is the failure message, showing which rows were visible.
            assertTrue(titles().toString(), "Group 3" in titles())
        } finally {
            main.finish()
        }
    }
}
