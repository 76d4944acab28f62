/*
 * Drives CalreNoActivity under Robolectric against a LocalServerRule, one card per test. Each test
 * first waits in startHost for Host to finish loading, then opens the card with an intent built
 * from a LandscapeViewItem, either as JSON extras in openCard or as a LandscapeBundleFactory
 * bundle for the comments tests. It then acts on the card through its views, menu item 16 or a
 * configuration change, and checks the result, the started intent or the toast. Background work
 * reaches the UI only through the paused main looper, so every wait loop alternates looper.idle()
 * with a short sleep until its condition holds or a wall-clock deadline passes.
 */
package yo.host.ui.landscape.card

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.RecyclerView
import app.comments2.CommentsViewModel
import app.host3.Host
import app.landscape.ui.LandscapeViewItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import androidx.lifecycle.ViewModelProvider
import bundleutil.toBundle
import calreno.CalreNoFragment
import landscape.card.CalreNoViewModel
import landscape.control.LandscapeBundleFactory
import yo.app.R
import yo.lib.mp.model.LocalServerRule
import yo.lib.mp.model.landscape.NativeLandscapeIds
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.lib.mp.model.landscape.LandscapeServer
import org.robolectric.shadows.ShadowToast
import yo.lib.mp.model.landscape.LandscapeUtils
import rs.lib.mp.json.JsonHelper
import java.io.File
import java.util.zip.ZipInputStream

/**
 * The landscape card opened for a free landscape shows its title and an Open button; Open
 * closes the card with the landscape as the result.
 */
@RunWith(RobolectricTestRunner::class)
class CalreNoActivityTest {
    /**
     * The rule's server serves the card's data; one test adds a path to its failingPaths to make a
     * download fail.
     */
    @get:Rule
    val local = LocalServerRule()

    @Test
    fun showsTheCardAndOpensTheLandscape() {
        // Must come before openCard, which expects Host to be fully loaded.
        startHost()
        val item = LandscapeViewItem("native", NativeLandscapeIds.ID_LANDSCAPE_CLASSIC)
        item.showComments = false
        val activity = openCard(item)

        // The title and the button text are the English strings that the default test locale
        // resolves to.
        assertEquals("Landscape", activity.title.toString())
        val open = activity.findViewById<Button>(R.id.action_button)
        assertEquals(View.VISIBLE, open.visibility)
        assertEquals("Open", open.text.toString())
        open.performClick()
        assertTrue(activity.isFinishing)
        // Clicking Open has to finish the activity with result code 10 and the landscape id as the
        // result intent's data.
        assertEquals(10, shadowOf(activity).resultCode)
        assertEquals(NativeLandscapeIds.ID_LANDSCAPE_CLASSIC, shadowOf(activity).resultIntent.data.toString())
    }

    @Test
    fun theCommentsStayListedAfterATurn() {
        val controller = openTheVillagesCardWithItsComments().first
        // The view is looked up again on each call, because after configurationChange
        // controller.get() can return a recreated activity; adapters[1] is the second adapter in
        // the ConcatAdapter, whose item count this test tracks.
        fun listed() = ((controller.get().findViewById<RecyclerView>(R.id.recycler_view).adapter as ConcatAdapter).adapters[1]).itemCount
        val before = listed()
        // A nonzero count first, so the equality after the turn cannot pass on two empty lists.
        assertNotEquals(0, before)

        // A copy of the current configuration with only the orientation changed, passed to the
        // controller as the turn.
        controller.configurationChange(Configuration(controller.get().resources.configuration).apply { orientation = Configuration.ORIENTATION_LANDSCAPE })
        // the turned card's list is laid out here
        controller.visible()
        looper.idle()
        assertEquals(before, listed())
    }

    @Test
    fun aReplyBeingWrittenStaysOpenAfterATurn() {
        // Both the controller and the fragment's CommentsViewModel are needed: the view model
        // starts the reply, the controller turns the screen.
        val (controller, comments) = openTheVillagesCardWithItsComments()
        // Reply on the first comment, as its row's Reply does
        comments.replyToComment(0)
        // Waits up to 5 seconds of wall time for the reply to show the input panel.
        val shown = System.currentTimeMillis() + 5_000
        while (controller.get().findViewById<View>(R.id.comment_input_panel).visibility != View.VISIBLE && System.currentTimeMillis() < shown) {
            looper.idle()
            Thread.sleep(5)
        }
        // The text is typed before the turn, so the check afterwards shows that the draft outlives
        // recreation.
        controller.get().findViewById<EditText>(R.id.comment_input).setText("Lovely village")
        val turned = Configuration(controller.get().resources.configuration)
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE
        // Width and height are swapped so the turned configuration has sideways dimensions, not
        // only a new orientation flag.
        turned.screenWidthDp = controller.get().resources.configuration.screenHeightDp
        turned.screenHeightDp = controller.get().resources.configuration.screenWidthDp
        controller.configurationChange(turned)
        controller.visible()
        looper.idle()
        assertEquals(View.VISIBLE, controller.get().findViewById<View>(R.id.comment_input_panel).visibility)
        assertEquals("Lovely village", controller.get().findViewById<EditText>(R.id.comment_input).text.toString())
    }

    @Test
    fun aLandscapeMadeFromAPhotoIsSharedFromItsCardAsALandscapeFile() {
        // FileProvider keeps its roots per authority for the process; each test has data folders of its own
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        startHost()
        // A folder named card1 in the authored landscapes directory, holding a picture manifest
        // and a photo file.
        val garden = File(LandscapeUtils.getAuthoredLandscapesDir(), "card1").apply { mkdirs() }
        File(garden, "landscape.ywlj").writeText("""{"name": "Garden", "type": "picture", "views": [{"id": "main"}]}""")
        File(garden, "photo.jpg").writeText("jpeg")
        val id = "file://" + garden.path
        // Registers the LandscapeInfo with a manifest parsed from the same file, so the card finds
        // the landscape in the collection without loading it.
        LandscapeInfoCollection.put(LandscapeInfo(id).also { it.manifest = LandscapeManifest().apply { readJson(JsonHelper.parseObject(File(garden, "landscape.ywlj").readText())) } })
        val item = LandscapeViewItem("author", id)
        item.showComments = false
        val activity = openCard(item)

        // the card's Share
        shadowOf(activity).clickMenuItem(16)
        looper.idle()

        // The started activity's intent carries the send intent in EXTRA_INTENT, and its
        // EXTRA_STREAM uri is read back through the content resolver as a zip.
        val send = checkNotNull(shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))
        val uri = checkNotNull(send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
        val entries = ArrayList<String>()
        // Entry names are collected until nextEntry returns null, which the Elvis break turns into
        // the end of the loop.
        ZipInputStream(checkNotNull(activity.contentResolver.openInputStream(uri))).use { zip ->
            while (true) entries.add((zip.nextEntry ?: break).name)
        }
        // Sorted, so the zip's entry order does not matter; exactly these two files must be
        // inside.
        assertEquals(listOf("landscape.ywlj", "photo.jpg"), entries.sorted())
    }

    /**
     * Same steps as the sideways test below, in the default orientation.
     */
    @Test
    fun aNativeLandscapeIsSharedFromItsCardAsALinkThatOpensItsCard() = shareTheClassicLandscapesCard()

    /** A phone turned sideways shows the card's thumbnail in place of its cover; Share still sends the link. */
    @Test
    fun aCardIsSharedOnAPhoneTurnedSideways() {
        // "+land" adds landscape orientation to the current qualifiers before the host starts and
        // the card is inflated.
        RuntimeEnvironment.setQualifiers("+land")
        shareTheClassicLandscapesCard()
    }

    private fun shareTheClassicLandscapesCard() {
        startHost()
        val item = LandscapeViewItem("native", NativeLandscapeIds.ID_LANDSCAPE_CLASSIC)
        item.showComments = false
        val activity = openCard(item)

        // the card's Share
        shadowOf(activity).clickMenuItem(16)
        // Waits up to 15 seconds; peekNextStartedActivity leaves the intent in place for the
        // nextStartedActivity read below.
        val end = System.currentTimeMillis() + 15_000
        while (shadowOf(activity).peekNextStartedActivity() == null && System.currentTimeMillis() < end) {
            looper.idle()
            Thread.sleep(5)
        }

        val send = checkNotNull(shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))
        val link = checkNotNull(send.getStringExtra(Intent.EXTRA_TEXT))
        // The shared text has to parse back through LinkParser to the same landscape id.
        assertEquals(NativeLandscapeIds.ID_LANDSCAPE_CLASSIC, app.main.LinkParser.parse(link).landscapeId)
    }

    /** Share tapped twice while the first share still waits for the cover sends the link once. */
    @Test
    fun aShareTappedTwiceSendsTheLinkOnce() {
        startHost()
        val item = LandscapeViewItem("native", NativeLandscapeIds.ID_LANDSCAPE_CLASSIC)
        item.showComments = false
        val activity = openCard(item)

        // Two clicks back to back, before the looper has run anything from the first.
        shadowOf(activity).clickMenuItem(16)
        shadowOf(activity).clickMenuItem(16)
        val end = System.currentTimeMillis() + 15_000
        while (shadowOf(activity).peekNextStartedActivity() == null && System.currentTimeMillis() < end) {
            looper.idle()
            Thread.sleep(5)
        }
        // Takes the first started activity off the queue; the idle that follows gives a queued
        // second share the chance to start, and the check after it expects none.
        checkNotNull(shadowOf(activity).nextStartedActivity)
        looper.idle()
        assertEquals(null, shadowOf(activity).nextStartedActivity)
    }

    /**
     * The card's Share of a showcase landscape whose photo the server fails tells of the error,
     * and Share can be tapped again.
     */
    @Test
    fun aShareWhosePhotoFailsToDownloadShowsTheErrorAndCanBeTappedAgain() {
        startHost()
        // Only the photo of landscape 103 fails; the other requests to the local server still
        // succeed.
        local.server.failingPaths.add("/l/103/photo.jpg")
        val item = LandscapeViewItem("1", LandscapeServer.resolvePhotoLandscapeId("103")).also { it.shortId = "103"; it.thumbnailUrl = LandscapeServer.resolvePhotoThumbnailUrl("103") }
        item.showComments = false
        val activity = openCard(item)
        // Share once the card has its landscape's details: a share tapped before them goes out as a link when they come
        val card = ViewModelProvider(activity.supportFragmentManager.fragments.first { it is CalreNoFragment }).get(CalreNoViewModel::class.java)
        val loaded = System.currentTimeMillis() + 10_000
        // The != true comparison also keeps the loop going while the state is still null.
        while (card.landscapeItemState.value?.hasManifest() != true && System.currentTimeMillis() < loaded) {
            looper.idle()
            Thread.sleep(5)
        }

        shadowOf(activity).clickMenuItem(16)
        val end = System.currentTimeMillis() + 10_000
        // Waits up to 10 seconds for any toast to appear.
        while (ShadowToast.getTextOfLatestToast() == null && System.currentTimeMillis() < end) {
            looper.idle()
            Thread.sleep(5)
        }
        assertEquals("Error", ShadowToast.getTextOfLatestToast())
        // clickMenuItem returning true shows that Share still takes a click after the failure.
        assertTrue(shadowOf(activity).clickMenuItem(16))
    }

    /**
     * One shadow of the main looper shared by the tests and helpers; idling it runs the posted
     * main-thread work.
     */
    private val looper = shadowOf(Looper.getMainLooper())

    /**
     * The app's start; the manifest's PicassoProvider, which the cover loads through, starts on
     * first use.
     */
    private fun startHost() {
        // Waits up to 20 seconds of wall time, idling the looper, for Host.isLoadFinished.
        val deadline = System.currentTimeMillis() + 20_000
        while (!Host.isLoadFinished && System.currentTimeMillis() < deadline) {
            looper.idle()
            Thread.sleep(5)
        }
        RuntimeEnvironment.getApplication().contentResolver.acquireContentProviderClient("yo.app.com.squareup.picasso")
    }

    private fun openCard(item: LandscapeViewItem): CalreNoActivity {
        // openCard passes the item as JSON under "item", the "#home" location and scrollToComments
        // false; it does not set showComments, so callers do.
        val intent = Intent(RuntimeEnvironment.getApplication(), CalreNoActivity::class.java)
            .putExtra("item", item.toJsonString())
            .putExtra("locationId", "#home")
            .putExtra("scrollToComments", false)
        // setup() takes the activity through create, start and resume to visible, and the extra
        // idle runs whatever those posted.
        val activity = Robolectric.buildActivity(CalreNoActivity::class.java, intent).setup().get()
        looper.idle()
        return activity
    }

    private fun openTheVillagesCardWithItsComments(): Pair<ActivityController<CalreNoActivity>, CommentsViewModel> {
        startHost()
        // The village landscape with comments on, so the card builds the comments list.
        val item = LandscapeViewItem("native", "com.yowindow.village").also { it.shortId = "village" }
        item.showComments = true
        val intent = Intent(RuntimeEnvironment.getApplication(), CalreNoActivity::class.java)
            .putExtras(LandscapeBundleFactory.buildLandscapeBundle("#home", false, item).toMap().toBundle())
        val controller = Robolectric.buildActivity(CalreNoActivity::class.java, intent).setup()
        val card = controller.get().supportFragmentManager.fragments.first { it is CalreNoFragment }
        // ViewModelProvider on the fragment returns the CommentsViewModel the card already holds,
        // not a new one.
        val comments = ViewModelProvider(card).get(CommentsViewModel::class.java)
        val end = System.currentTimeMillis() + 15_000
        // Waits up to 15 seconds for the comments to report loaded.
        while (comments.loaded.value != true && System.currentTimeMillis() < end) {
            looper.idle()
            Thread.sleep(5)
        }
        return Pair(controller, comments)
    }
}
