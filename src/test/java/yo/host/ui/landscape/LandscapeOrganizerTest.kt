/*
 * Runs MainActivity under Robolectric, with the GL surface and GLES shadowed and a local test
 * server behind it, and drives the landscape organizer the way a user would. Tests call the
 * Landscape button's action, tap rows and category pages, build the card CalreNoActivity from the
 * intent the main activity started for result, and hand the card's result code and intent back.
 * Most waits use the file's own idleUntil. Many tests first write a landscape folder, a
 * landscape.ywlj manifest plus a small JPEG, into the authored landscapes directory or a
 * FolderDocumentsProvider folder. They then check the rows, the shown landscape id, the files on
 * disk or the editor's page.
 */
package yo.host.ui.landscape

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.ViewGroup
import android.provider.DocumentsContract
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import app.landscape.category.ObviTiaViewModel
import app.landscape.ui.LandscapeViewItem
import app.main.MainFragment
import app.ui.button.PressButton
import app.ui.skin.LandscapePanel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import yo.activity.Es3Gles
import yo.activity.MainActivity
import yo.activity.MainScreenRun.Companion.declineOnboarding
import yo.activity.MainThreadGlSurface
import yo.app.R
import yo.host.ui.landscape.card.CalreNoActivity
import yo.lib.mp.model.FolderDocumentsProvider
import yo.lib.mp.model.LocalServerRule
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeManifestIo
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.landscape.LandscapeUtils
import yo.lib.mp.model.landscape.author.LandscapeStorageNotifier
import yo.lib.mp.model.landscapeStorage
import yo.lib.mp.model.location.LocationInfoLoadTask
import yo.lib.mp.model.location.LocationInfoRequest
import yo.lib.mp.model.storage.YoStorage
import yo.lib.mp.window.edit.HorizonPage
import yo.lib.mp.window.edit.PanPage
import java.io.File
import java.time.Clock
import java.time.Duration
import java.time.LocalDate
import java.time.ZoneOffset

/**
 * From the main screen: the Landscape button's call opens the organizer, a tap on a thumbnail
 * opens the landscape's card, and its Open button shows the landscape on the main screen. A
 * landscape the editor is done with is offered to be saved to the storage. Its gallery button
 * starts the photo wizard. The random landscape is chosen from its category. "My landscapes"
 * restores the landscapes of a storage folder the user picks (another one where the folder chosen
 * before is gone), and its page deletes the ones
 * selected. A card's Pan and Crop opens the pan page. Turning the phone while a category's page is
 * open shows the main screen again. The showcase that failed to load, or was downloaded anew since,
 * is listed when the organizer is opened again. A landscape picked on a category page left open
 * is handed to the window once. A landscape of "My landscapes" shows its photo as its thumbnail,
 * on its page and in the organizer.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MainThreadGlSurface::class, Es3Gles::class])
class LandscapeOrganizerTest {
    /**
     * Tests also reach the rule's server: paths added to failingPaths fail, its clock can be
     * moved, and run executes a load task against it.
     */
    @get:Rule
    val local = LocalServerRule()

    /**
     * Set in startMainScreen. Tests that restart call stop and then startMainScreen, which replace
     * both controller and fragment.
     */
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var fragment: MainFragment

    /**
     * Checks done before each step. Each step moves the main looper 100 ms on and sleeps 5 ms of
     * real time so other threads can post their results. After steps tries (200 by default, about
     * 20 s of looper time) it returns without failing, so callers assert afterwards.
     */
    private fun idleUntil(steps: Int = 200, done: () -> Boolean) {
        var n = 0
        while (!done() && n < steps) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(5)
            n++
        }
    }

    @Before
    fun startMainScreen() {
        // Picasso's provider, which the device starts with the process.
        RuntimeEnvironment.getApplication().contentResolver.acquireContentProviderClient("yo.app.com.squareup.picasso")
        controller = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup()
        val activity = controller.get()
        // With 600 steps, startup gets up to about a minute of looper time. declineOnboarding runs
        // on every step, before the check, until the wait screen is no longer shown.
        idleUntil(600) {
            declineOnboarding(activity)
            activity.findViewById<View>(R.id.wait_screen)?.isShown == false
        }
        // The main fragment lives in R.id.dock. Its win gives the GL screen, the edit controller
        // and the scene model the tests reach.
        fragment = activity.supportFragmentManager.findFragmentById(R.id.dock) as MainFragment
    }

    @After
    fun stop() {
        controller.pause().stop().destroy()
        // The extra idle lets tasks posted during destroy run before the next test or restart.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }

    /**
     * The storage folder and "My landscapes"' source are process-wide: a test that picks a folder
     * leaves none to the next.
     */
    @After
    fun forgetStorageFolder() {
        // Nothing to forget when the landscape storage was never initialized. Otherwise the folder
        // is dropped and listeners are told of a major change.
        if (!YoStorage.landscapeStorage.isInitialized) return
        YoStorage.landscapeStorage.forgetCurrentStorageFolder()
        LandscapeStorageNotifier.dispatchMajorChange()
    }

    /**
     * Taps the landscape at [index] of the category titled [title] and presses Open on its card.
     */
    private fun openFromOrganizer(title: String, index: Int) {
        cellInOrganizer(title, index).performClick()
        val activity = controller.get()
        val started = checkNotNull(shadowOf(activity).nextStartedActivityForResult)
        // The started activity must be the card. Its action button must end with result code 10,
        // and that result is passed back to the main activity as the pick.
        assertEquals(CalreNoActivity::class.java.name, started.intent.component?.className)
        val card = Robolectric.buildActivity(CalreNoActivity::class.java, started.intent).setup().get()
        idleUntil { card.findViewById<View>(R.id.action_button)?.isShown == true }
        card.findViewById<View>(R.id.action_button).performClick()
        assertEquals(10, shadowOf(card).resultCode)
        shadowOf(activity).receiveResult(started.intent, shadowOf(card).resultCode, shadowOf(card).resultIntent)
    }

    /**
     * Opens the organizer with the Landscape button's call and gives the cell at [index] of the
     * category titled [title].
     */
    private fun cellInOrganizer(title: String, index: Int): View {
        // Each call taps the button again, so a test can call this after a landscape is shown to
        // see the marks refreshed.
        fragment.win.glView.screen.landscapeButton.tapAction()
        idleUntil { organizer()?.isVisible == true }
        // An extra 200 ms let the category list lay out before its rows are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        val categories = checkNotNull(organizer()).requireView().findViewById<RecyclerView>(R.id.categories)
        var row: RecyclerView? = null
        // Only laid-out rows are children of the RecyclerView, so the list is scrolled 100 px per
        // step until the row titled title is attached. The wait ends when that row's own list
        // holds more than index cells; otherwise checkNotNull or getChildAt fails the caller.
        idleUntil {
            row = (0 until categories.childCount).map { categories.getChildAt(it) }
                .firstOrNull { it.findViewById<TextView>(R.id.title).text == title }?.findViewById(R.id.list)
            if (row == null) categories.scrollBy(0, 100)
            (row?.childCount ?: 0) > index
        }
        return checkNotNull(row).getChildAt(index)
    }

    /**
     * A child fragment of MainFragment, null until the organizer is first opened.
     */
    private fun organizer() = fragment.childFragmentManager.findFragmentById(R.id.landscape_organizer_container)

    /**
     * The id of the landscape actually loaded in the GL view, null while none is loaded. The
     * selected id kept by landscapeManager is a separate value.
     */
    private fun shownLandscapeId(): String? = fragment.win.glView.landscapeHost.landscape.landscapeInfoOrNull?.id

    @Test
    fun aBuiltInLandscapeOpensFromItsCard() {
        // In the Landscapes row, index 2 is the ocean, as the assertions below check.
        openFromOrganizer("Landscapes", 2)
        idleUntil { shownLandscapeId() == "com.yowindow.ocean" }
        assertEquals("com.yowindow.ocean", shownLandscapeId())
        assertEquals("com.yowindow.ocean", YoModel.landscapeManager.getSelectedLandscapeId())
        // Opening a landscape also closes the organizer.
        assertFalse(checkNotNull(organizer()).isVisible)
    }

    @Test
    fun theOrganizerMarksTheLandscapeShown() {
        openFromOrganizer("Landscapes", 2)
        idleUntil { shownLandscapeId() == "com.yowindow.ocean" }
        // isActivated marks the cell of the shown landscape. After index 1 is opened, only that
        // cell may be activated.
        assertTrue(cellInOrganizer("Landscapes", 2).isActivated)
        openFromOrganizer("Landscapes", 1)
        idleUntil { shownLandscapeId() != "com.yowindow.ocean" }
        assertTrue(cellInOrganizer("Landscapes", 1).isActivated)
        assertFalse(cellInOrganizer("Landscapes", 2).isActivated)
    }

    @Test
    fun backClosesTheOrganizerAndKeepsTheMainScreen() {
        fragment.win.glView.screen.landscapeButton.tapAction()
        idleUntil { organizer()?.isVisible == true }
        // Back must close only the organizer; the activity must not be finishing.
        controller.get().onBackPressed()
        assertFalse(checkNotNull(organizer()).isVisible)
        assertFalse(controller.get().isFinishing)
    }

    @Test
    fun aShowcaseLandscapeIsDownloadedAndShown() {
        // Group 1 comes from the server's showcase. Its first cell resolves to photo landscape
        // "101", whose photo.jpg must land in that landscape's cache path.
        openFromOrganizer("Group 1", 0)
        val id = LandscapeServer.resolvePhotoLandscapeId("101")
        val photo = File(LandscapeServer.resolveCachePath("101"), "photo.jpg")
        idleUntil { shownLandscapeId() == id && photo.isFile }
        assertEquals(id, shownLandscapeId())
        assertTrue(photo.isFile)
    }

    @Test
    fun aPlacePickedWhileAShowcaseLandscapeOpensForHomeShowsItsOwnLandscape() {
        // The place's location info is loaded first, so it is ready when the place is selected
        // below.
        local.run(LocationInfoLoadTask(LocationInfoRequest("gn:2267057").also { it.clientItem = "test" }))
        openFromOrganizer("Group 1", 0)
        YoModel.locationManager.selectLocation("gn:2267057", false)
        YoModel.locationManager.apply()
        idleUntil { fragment.win.sceneModel.location.id == "gn:2267057" }
        idleUntil(50) { shownLandscapeId() == LandscapeServer.resolvePhotoLandscapeId("101") }
        // The expected id is the one landscapeManager resolves for the selected place.
        assertEquals(YoModel.landscapeManager.resolveLandscapeIdForLocationId("gn:2267057"), shownLandscapeId())
    }

    @Test
    fun aShowcaseLandscapeThatFailsToDownloadShowsItsErrorAndRetryLoadsIt() {
        // Failing the manifest path makes landscape "103" load with an error on its content
        // watcher, which brings up the HUD's LandscapePanel.
        local.server.failingPaths.add("/l/103/landscape.ywlj")
        val id = LandscapeServer.resolvePhotoLandscapeId("103")
        fragment.selectLandscape(id) {}
        idleUntil { shownLandscapeId() == id && fragment.win.glView.landscapeHost.landscape.contentWatcher.error != null }
        val panel = checkNotNull(fragment.win.glView.screen.hud.children.filterIsInstance<LandscapePanel>().firstOrNull())
        // The first button's label starts with "Landscape". The second acts as Retry: once
        // failingPaths is cleared, dispatching its clicked signal must load the content and hide
        // the panel.
        val buttons = checkNotNull(panel.getContent()).children.filterIsInstance<PressButton>()
        assertTrue(panel.isVisible)
        assertTrue(buttons[0].requireLabel().text.startsWith("Landscape"))
        assertTrue(buttons[1].isVisible)

        local.server.failingPaths.clear()
        buttons[1].clicked.dispatch(buttons[1])
        idleUntil { fragment.win.glView.landscapeHost.landscape.contentWatcher.isSuccess }
        assertTrue(fragment.win.glView.landscapeHost.landscape.contentWatcher.isSuccess)
        assertFalse(panel.isVisible)
    }

    @Test
    fun aLandscapeTheEditorMadeIsOfferedForSaving() {
        // The editor's done callback is called directly; the save offer must be showing right
        // after it.
        fragment.win.editListener.onDone()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertEquals("Keep the landscape even if YoWindow is uninstalled.", dialog.findViewById<TextView>(android.R.id.message).text.toString())
    }

    @Test
    fun theGalleryButtonStartsThePhotoWizard() {
        fragment.win.glView.screen.landscapeButton.tapAction()
        idleUntil { organizer()?.view != null }
        checkNotNull(organizer()).requireView().findViewById<View>(R.id.gallery_button).performClick()
        val activity = controller.get()
        idleUntil { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val pick = checkNotNull(shadowOf(activity).nextStartedActivityForResult)
        // The gallery button asks for a picture through ACTION_GET_CONTENT and hides the organizer
        // while the picker is out.
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        assertFalse(organizer()?.isVisible == true)
        val photo = File(activity.cacheDir, "photo.jpg")
        // A 400×300 JPEG in the cache dir is returned as the picked file's Uri, and the wizard
        // must then reach its pan page.
        photo.outputStream().use { Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        val edit = fragment.win.editLandscapeController
        idleUntil { edit.page is PanPage }
        assertTrue(edit.page is PanPage)
    }

    /**
     * The landscape the wizard made from the organizer's gallery button is listed in My landscapes
     * when the organizer is opened again.
     */
    @Test
    fun aLandscapeMadeFromTheGalleryButtonIsListedInMyLandscapes() {
        // Reuses the previous test to reach the pan page with a photo picked.
        theGalleryButtonStartsThePhotoWizard()
        val edit = fragment.win.editLandscapeController
        // the wizard's Finish
        edit.onNextButtonAction(null)
        idleUntil { !edit.isOpen }
        // A dialog left after Finish is dismissed so it does not cover the organizer.
        ShadowDialog.getLatestDialog()?.dismiss()
        fragment.win.glView.screen.landscapeButton.tapAction()
        // Counts the row adapter's items rather than attached children, so layout does not affect
        // the number.
        fun listed() = categoryInOrganizer("My landscapes")?.findViewById<RecyclerView>(R.id.list)?.adapter?.itemCount
        idleUntil { organizer()?.isVisible == true && listed() == 1 }
        assertEquals(1, listed())
    }

    @Test
    fun theRandomLandscapeIsShownNowAndAfterARestart() {
        val id = LandscapeServer.resolvePhotoLandscapeId("101")
        // The random controller is given the showcase id as its next landscape and told to show
        // it, before the Random landscape row's first cell is opened.
        YoModel.landscapeManager.randomController.onNextReady(id)
        YoModel.landscapeManager.randomController.seeCurrent()
        openFromOrganizer("Random landscape", 0)
        idleUntil { shownLandscapeId() == id }
        assertEquals(id, shownLandscapeId())
        // stop and startMainScreen build a new activity, so the shown id must come back from what
        // was stored.
        stop()
        startMainScreen()
        idleUntil { shownLandscapeId() == id }
        assertEquals(id, shownLandscapeId())
    }

    /**
     * The organizer's row of the category titled [title], as it shows now.
     */
    private fun categoryInOrganizer(title: String): View? {
        // Finds only rows laid out at the moment, so a null can mean the row is off screen;
        // callers wait or scroll first.
        val categories = checkNotNull(organizer()).requireView().findViewById<RecyclerView>(R.id.categories)
        return (0 until categories.childCount).map { categories.getChildAt(it) }
            .firstOrNull { it.findViewById<TextView>(R.id.title).text == title }
    }

    @Test
    fun restoreListsTheLandscapesOfThePickedFolder() {
        val root = File(RuntimeEnvironment.getApplication().cacheDir, "storage")
        FolderDocumentsProvider.install(root)
        val saved = File(root, "Landscapes/my/Lake").apply { mkdirs() }
        // The smallest manifest the tests write: a name and one view with id main.
        File(saved, "landscape.ywlj").writeText("""{"name": "Lake", "views": [{"id": "main"}]}""")
        assertEquals(1, restoreFromPickedFolder())
    }

    @Test
    fun restoreWithTheChosenFolderGoneAsksForAnotherFolder() {
        val root = File(RuntimeEnvironment.getApplication().cacheDir, "storage")
        FolderDocumentsProvider.install(root)
        // The storage starts pointed at the tree "primary:Gone". Restore must therefore ask for a
        // folder again, then list the landscape found under the new root.
        YoStorage.landscapeStorage.initializeWithUri(DocumentsContract.buildTreeDocumentUri(FolderDocumentsProvider.AUTHORITY, "primary:Gone").toString())
        File(root, "Landscapes/my/Lake").apply { mkdirs() }.resolve("landscape.ywlj").writeText("""{"name": "Lake", "views": [{"id": "main"}]}""")
        assertEquals(1, restoreFromPickedFolder())
    }

    /**
     * Taps "My landscapes"' Restore, Next, picks the folder [FolderDocumentsProvider.treeUri] and
     * gives the count of landscapes the row lists then.
     */
    private fun restoreFromPickedFolder(): Int? {
        fragment.win.glView.screen.landscapeButton.tapAction()
        idleUntil { organizer()?.isVisible == true && categoryInOrganizer("My landscapes") != null }
        val restore = checkNotNull(categoryInOrganizer("My landscapes")).findViewById<View>(R.id.restore_button)
        assertTrue(restore.isShown)
        restore.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val activity = controller.get()
        val pick = checkNotNull(shadowOf(activity).nextStartedActivityForResult)
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.intent.action)
        // The provider's treeUri is returned as the picked folder.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(FolderDocumentsProvider.treeUri))
        fun listed() = categoryInOrganizer("My landscapes")?.findViewById<RecyclerView>(R.id.list)?.adapter?.itemCount
        // Waits for exactly one listed item. The count is returned even if the wait ran out, so
        // the caller's assertEquals reports the number seen.
        idleUntil { listed() == 1 }
        return listed()
    }

    @Test
    fun turningThePhoneWhileACategoryPageIsOpenShowsTheMainScreenAgain() {
        fragment.win.glView.screen.landscapeButton.tapAction()
        idleUntil { organizer()?.isVisible == true && categoryInOrganizer("Landscapes") != null }
        checkNotNull(categoryInOrganizer("Landscapes")).findViewById<View>(R.id.title).performClick()
        idleUntil { checkNotNull(organizer()).childFragmentManager.findFragmentById(R.id.landscape_categories_fragment) != null }
        // ActivityController.configurationChange gets a copy of the configuration turned to
        // landscape orientation. The activity is read again from the controller because the old
        // instance may have been replaced.
        controller.configurationChange(Configuration(controller.get().resources.configuration).apply { orientation = Configuration.ORIENTATION_LANDSCAPE })
        val activity = controller.get()
        idleUntil { activity.supportFragmentManager.findFragmentById(R.id.dock) is MainFragment }
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.dock) is MainFragment)
    }

    /**
     * The Recent page, tapped while the landscapes the user keeps in a storage folder are still
     * being listed for it, opens.
     */
    @Test
    fun theRecentPageOpensWhileMyLandscapesInTheStorageFolderAreListed() {
        val root = File(RuntimeEnvironment.getApplication().cacheDir, "storage")
        FolderDocumentsProvider.install(root)
        YoStorage.landscapeStorage.initializeWithUri(FolderDocumentsProvider.treeUri.toString())
        LandscapeStorageNotifier.dispatchMajorChange()
        // The storage is set and announced first, then five landscape folders give the listing
        // work to do while Recent is tapped.
        repeat(5) { File(root, "Landscapes/my/p$it").apply { mkdirs() }.resolve("landscape.ywlj").writeText("""{"name": "Lake", "views": [{"id": "main"}]}""") }
        fragment.win.glView.screen.landscapeButton.tapAction()
        idleUntil { organizer()?.isVisible == true && categoryInOrganizer("Recent") != null }
        checkNotNull(categoryInOrganizer("Recent")).findViewById<View>(R.id.title).performClick()
        // Three seconds of looper time let the page open while the listing runs; the page must
        // then still be visible.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        val page = checkNotNull(checkNotNull(organizer()).childFragmentManager.findFragmentById(R.id.landscape_categories_fragment))
        assertTrue(page.isVisible)
    }

    @Test
    fun aLandscapeSelectedOnMyLandscapesPageIsDeleted() {
        val made = makeOwnLandscape("p1")
        deleteFirstOn(openMyLandscapesPage(1))
        // The folder can disappear later than the confirmation, so the wait is on the file.
        idleUntil { !made.exists() }
        assertFalse(made.exists())
    }

    @Test
    fun aLandscapeDeletedOnMyLandscapesPageLeavesThePageOpenWithTheOthers() {
        val made = listOf(makeOwnLandscape("p1"), makeOwnLandscape("p2"))
        val page = openMyLandscapesPage(2)
        deleteFirstOn(page)
        idleUntil { made.count { it.exists() } == 1 }
        // The extra idle lets the list apply its update after the file is gone, before the row
        // count is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertTrue(page.isVisible)
        assertEquals(1, page.requireView().findViewById<RecyclerView>(R.id.list).childCount)
    }

    @Test
    fun aLandscapeTappedAfterTheSelectionBarIsClosedOpensItsCard() {
        makeOwnLandscape("p1")
        makeOwnLandscape("p2")
        val list = openMyLandscapesPage(2).requireView().findViewById<RecyclerView>(R.id.list)
        // The long press starts selection mode. Closing it through the action mode's close button
        // must bring taps back to opening cards.
        assertTrue(list.getChildAt(0).performLongClick())
        val activity = controller.get()
        activity.findViewById<View>(androidx.appcompat.R.id.action_mode_close_button).performClick()
        list.getChildAt(1).performClick()
        idleUntil { shadowOf(activity).peekNextStartedActivityForResult() != null }
        assertEquals(CalreNoActivity::class.java.name, shadowOf(activity).peekNextStartedActivityForResult()?.intent?.component?.className)
    }

    @Test
    fun afterTwoDeletionsOnMyLandscapesPageTheRowLeftOpensTheLandscapeLeft() {
        val made = listOf(makeOwnLandscape("p1"), makeOwnLandscape("p2"), makeOwnLandscape("p3"))
        val page = openMyLandscapesPage(3)
        // the first row, then the row that took its place
        repeat(2) {
            // Each round records how many folders remain and waits for one fewer, so the second
            // deletion acts on the row that moved up.
            val left = made.count { it.exists() }
            deleteFirstOn(page)
            idleUntil { made.count { it.exists() } < left }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        }
        page.requireView().findViewById<RecyclerView>(R.id.list).getChildAt(0).performClick()
        val activity = controller.get()
        idleUntil { shadowOf(activity).peekNextStartedActivityForResult() != null }
        // The card intent's "item" extra is a LandscapeViewItem in JSON. The last path segment of
        // its landscapeId is the folder name, which must be the one folder still on disk.
        val item = checkNotNull(shadowOf(activity).nextStartedActivityForResult.intent.getStringExtra("item"))
        assertEquals(made.single { it.exists() }.name, LandscapeViewItem.fromJsonString(item).landscapeId.substringAfterLast('/'))
    }

    @Test
    fun myLandscapesOpensItsPageAfterARestartWithOneOfThemShown() {
        makeOwnLandscape("p1")
        // p1 is opened so that after the restart it is the shown landscape.
        openFromOrganizer("My landscapes", 0)
        idleUntil { shownLandscapeId()?.endsWith("/p1") == true }
        stop()
        startMainScreen()
        // Called only to open the organizer and wait for the My landscapes row.
        cellInOrganizer("My landscapes", 0)
        // listed: the shown landscape alone, no placeholders
        idleUntil { categoryInOrganizer("My landscapes")?.findViewById<RecyclerView>(R.id.list)?.adapter?.itemCount == 1 }
        checkNotNull(categoryInOrganizer("My landscapes")).findViewById<View>(R.id.title).performClick()
        assertTrue(checkNotNull(organizer()).childFragmentManager.findFragmentById(R.id.landscape_categories_fragment) != null)
    }

    @Test
    fun deletingTheShownLandscapeOnMyLandscapesPageShowsTheDefaultOneAlsoAfterARestart() {
        val made = makeOwnLandscape("p1")
        openFromOrganizer("My landscapes", 0)
        idleUntil { shownLandscapeId()?.endsWith("/p1") == true }
        deleteFirstOn(openMyLandscapesPage(1))
        // Deleting the shown landscape must switch the main screen to the village landscape and
        // close the organizer. After a restart the village landscape stays.
        idleUntil { !made.exists() && shownLandscapeId() == "com.yowindow.village" }
        assertFalse(organizer()?.isVisible == true)
        stop()
        startMainScreen()
        idleUntil { shownLandscapeId() == "com.yowindow.village" }
        assertEquals("com.yowindow.village", shownLandscapeId())
    }

    @Test
    fun deletingTheShownLandscapeOnItsCardShowsTheDefaultOne() {
        val made = makeOwnLandscape("p1")
        openFromOrganizer("My landscapes", 0)
        idleUntil { shownLandscapeId()?.endsWith("/p1") == true }
        // This opens the card of the landscape already shown. Deleting it finishes the card, and
        // its result, passed back, must switch the main screen to the village landscape.
        cellInOrganizer("My landscapes", 0).performClick()
        val activity = controller.get()
        val started = checkNotNull(shadowOf(activity).nextStartedActivityForResult)
        val card = Robolectric.buildActivity(CalreNoActivity::class.java, started.intent).setup().get()
        idleUntil { card.findViewById<View>(R.id.action_button)?.isShown == true }
        // the card menu's Delete, and Yes
        shadowOf(card).clickMenuItem(4096)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { !made.exists() && card.isFinishing }
        shadowOf(activity).receiveResult(started.intent, shadowOf(card).resultCode, shadowOf(card).resultIntent)
        idleUntil { shownLandscapeId() == "com.yowindow.village" }
        assertEquals("com.yowindow.village", shownLandscapeId())
    }

    @Test
    fun aLandscapeMadeFromAPhotoShowsItsPhotoAsItsThumbnailOnMyLandscapes() {
        makeOwnLandscape("p1")
        val list = openMyLandscapesPage(1).requireView().findViewById<RecyclerView>(R.id.list)
        // Width of the bitmap in the first cell's ImageView, or null while its drawable is not a
        // BitmapDrawable.
        fun shownWidth() = (list.getChildAt(0).findViewById<ImageView>(R.id.image).drawable as? BitmapDrawable)?.bitmap?.width
        // the placeholder is 32 pixels wide, the thumbnail is made to the organizer's thumbnail size
        idleUntil { (shownWidth() ?: 0) > 32 }
        // The 40×30 photo must be turned into a thumbnail as wide as the landscape_thumbnail_size
        // dimension in pixels.
        assertEquals(RuntimeEnvironment.getApplication().resources.getDimensionPixelSize(R.dimen.landscape_thumbnail_size), shownWidth())
    }

    @Test
    fun aLandscapeMadeFromAPhotoShowsItsPhotoAsItsThumbnailInTheOrganizer() {
        makeOwnLandscape("p1")
        // The cell's parent is the row's RecyclerView. Its first child is read again on each
        // check, since the row can rebind its views.
        val row = cellInOrganizer("My landscapes", 0).parent as RecyclerView
        fun shownWidth() = (row.getChildAt(0).findViewById<ImageView>(R.id.image).drawable as? BitmapDrawable)?.bitmap?.width
        idleUntil { (shownWidth() ?: 0) > 32 }
        assertEquals(RuntimeEnvironment.getApplication().resources.getDimensionPixelSize(R.dimen.landscape_thumbnail_size), shownWidth())
    }

    @Test
    fun aLandscapeInTheStorageFolderShowsItsPhotoAsItsThumbnailInTheOrganizer() {
        val root = File(RuntimeEnvironment.getApplication().cacheDir, "storage")
        FolderDocumentsProvider.install(root)
        YoStorage.landscapeStorage.initializeWithUri(FolderDocumentsProvider.treeUri.toString())
        LandscapeStorageNotifier.dispatchMajorChange()
        // The landscape is written under the provider's Landscapes/my folder instead of the app's
        // authored dir.
        makeOwnLandscape("p1", File(root, "Landscapes/my").path)
        val row = cellInOrganizer("My landscapes", 0).parent as RecyclerView
        fun shownWidth() = (row.getChildAt(0).findViewById<ImageView>(R.id.image).drawable as? BitmapDrawable)?.bitmap?.width
        idleUntil { (shownWidth() ?: 0) > 32 }
        assertEquals(RuntimeEnvironment.getApplication().resources.getDimensionPixelSize(R.dimen.landscape_thumbnail_size), shownWidth())
    }

    /**
     * Properties in the card menu of one of My landscapes opens the landscape editor, a stand-in
     * here, at its properties page.
     */
    @Test
    fun propertiesOnTheCardOfAnOwnLandscapeOpensTheEditor() {
        val card = openOwnLandscapesCard()
        // the card menu's Properties
        shadowOf(card).clickMenuItem(1)
        val edit = checkNotNull(shadowOf(card).nextStartedActivityForResult).intent
        // The editor intent is resolved through the package manager, and the check is on the
        // resolved activity's class name and the "page" extra.
        assertEquals("valdero.ValdeRoEditorActivity", card.packageManager.resolveActivity(edit, 0)?.activityInfo?.name)
        assertEquals("properties", edit.getStringExtra("page"))
    }

    /**
     * The editor's OK for the landscape it updated reaches the card, which then closes on Back as
     * edited (13).
     */
    @Test
    fun theEditorsResultReachesTheCard() {
        val card = openOwnLandscapesCard()
        shadowOf(card).clickMenuItem(1)
        val edit = checkNotNull(shadowOf(card).nextStartedActivityForResult).intent
        // The reply carries landscapeUpdated true and the same landscapeId the card sent out.
        val result = Intent().putExtra("landscapeUpdated", true).putExtra("landscapeId", edit.getStringExtra("landscapeId"))
        shadowOf(card).receiveResult(edit, Activity.RESULT_OK, result)
        card.onBackPressed()
        assertEquals(13, shadowOf(card).resultCode)
    }

    /**
     * Delete on the card of a landscape just made, confirmed before the organizer made its
     * thumbnail, throws nothing on the thumbnail's worker thread (a device closes the app there).
     */
    @Test
    fun aLandscapeDeletedOnItsCardBeforeItsThumbnailIsMadeThrowsNothing() {
        val thrown = ArrayList<Throwable>()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        // Uncaught exceptions on any thread are collected instead of stopping the run; the earlier
        // handler is restored in finally.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> thrown.add(e) }
        try {
            val made = makeOwnLandscape("p6")
            cellInOrganizer("My landscapes", 0).performClick()
            val started = checkNotNull(shadowOf(controller.get()).nextStartedActivityForResult)
            val card = Robolectric.buildActivity(CalreNoActivity::class.java, started.intent).setup().get()
            // the card menu's Delete, and Yes
            shadowOf(card).clickMenuItem(4096)
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            idleUntil { !made.exists() }
            // Two seconds of looper time and half a second of real time give background work a
            // chance to run on the deleted folder before the list is checked to be empty.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            Thread.sleep(500)
            assertEquals(emptyList<Throwable>(), thrown)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
    }

    /**
     * The card of one of My landscapes, opened from the organizer.
     */
    /**
     * The card opened from [cell], [menuItem] chosen in its menu and the card's result handed back
     * to the main screen.
     */
    private fun chooseOnTheCard(cell: View, menuItem: Int) {
        cell.performClick()
        val activity = controller.get()
        // The card starts only after the click is processed, so this waits for the
        // started-for-result intent.
        idleUntil { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val started = checkNotNull(shadowOf(activity).nextStartedActivityForResult)
        val card = Robolectric.buildActivity(CalreNoActivity::class.java, started.intent).setup().get()
        idleUntil { card.findViewById<View>(R.id.action_button)?.isShown == true }
        shadowOf(card).clickMenuItem(menuItem)
        // The card's result code and intent, as they stand right after the menu click, are handed
        // back without waiting for the card to finish.
        shadowOf(activity).receiveResult(started.intent, shadowOf(card).resultCode, shadowOf(card).resultIntent)
    }

    /**
     * Writes p5 and opens the card of the first cell in the My landscapes row, so p5 has to be the
     * only own landscape there.
     */
    private fun openOwnLandscapesCard(): CalreNoActivity {
        makeOwnLandscape("p5")
        cellInOrganizer("My landscapes", 0).performClick()
        val started = checkNotNull(shadowOf(controller.get()).nextStartedActivityForResult)
        val card = Robolectric.buildActivity(CalreNoActivity::class.java, started.intent).setup().get()
        idleUntil { card.findViewById<View>(R.id.action_button)?.isShown == true }
        return card
    }

    /**
     * One of the user's own landscapes, a photo in the folder [name] of [dir], the app's "My landscapes" by default.
     */
    private fun makeOwnLandscape(name: String, dir: String = LandscapeUtils.getAuthoredLandscapesDir().path): File = File(dir, name).apply {
        mkdirs()
        File(this, "landscape.ywlj").writeText("""{"name": "Lake", "views": [{"id": "main"}]}""")
        // The 40×30 JPEG is wider than the 32-pixel placeholder, so a wider image in a cell shows
        // the thumbnail was made from it.
        File(this, "photo.jpg").outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
    }

    /**
     * Opens the "My landscapes" page from the organizer and waits until it lists [count] landscapes.
     */
    private fun openMyLandscapesPage(count: Int): Fragment {
        fragment.win.glView.screen.landscapeButton.tapAction()
        // Waits for at least one laid-out cell in the row before its title is clicked to open the
        // page.
        idleUntil { organizer()?.isVisible == true && (categoryInOrganizer("My landscapes")?.findViewById<RecyclerView>(R.id.list)?.childCount ?: 0) > 0 }
        checkNotNull(categoryInOrganizer("My landscapes")).findViewById<View>(R.id.title).performClick()
        val page = checkNotNull(checkNotNull(organizer()).childFragmentManager.findFragmentById(R.id.landscape_categories_fragment))
        // An exact count, so the wait goes on while the page still shows a different number of
        // rows.
        idleUntil { page.requireView().findViewById<RecyclerView>(R.id.list).childCount == count }
        return page
    }

    /**
     * Deletes the first landscape on [page]: its long press, the selection bar's Delete and Yes.
     */
    private fun deleteFirstOn(page: Fragment) {
        assertTrue(page.requireView().findViewById<RecyclerView>(R.id.list).getChildAt(0).performLongClick())
        // The page's ObviTiaViewModel is called with onPageChanged(0) directly, after which a
        // confirmation dialog is expected as the latest one.
        ViewModelProvider(page).get(ObviTiaViewModel::class.java).onPageChanged(0)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    /**
     * Deletes the first landscape on [page] from its card: the card menu's Delete and Yes, the
     * card's result handed to the page.
     */
    private fun deleteFirstOnItsCard(page: Fragment) {
        page.requireView().findViewById<RecyclerView>(R.id.list).getChildAt(0).performClick()
        val activity = controller.get()
        idleUntil { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val started = checkNotNull(shadowOf(activity).nextStartedActivityForResult)
        val card = Robolectric.buildActivity(CalreNoActivity::class.java, started.intent).setup().get()
        idleUntil { card.findViewById<View>(R.id.action_button)?.isShown == true }
        shadowOf(card).clickMenuItem(4096)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Waits for the card to finish after Yes, so its result code and intent are final when
        // handed back.
        idleUntil { card.isFinishing }
        shadowOf(activity).receiveResult(started.intent, shadowOf(card).resultCode, shadowOf(card).resultIntent)
    }

    @Test
    fun aLandscapeDeletedOnItsCardFromMyLandscapesPageIsNoLongerListedThere() {
        val made = listOf(makeOwnLandscape("p1"), makeOwnLandscape("p2"))
        val page = openMyLandscapesPage(2)
        deleteFirstOnItsCard(page)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals(1, made.count { it.exists() })
        // The deleted row must leave the page, not only the disk.
        assertEquals(1, page.requireView().findViewById<RecyclerView>(R.id.list).childCount)
    }

    @Test
    fun deletingTheShownLandscapeOnItsCardFromMyLandscapesPageShowsTheDefaultOne() {
        makeOwnLandscape("p1")
        openFromOrganizer("My landscapes", 0)
        idleUntil { shownLandscapeId()?.endsWith("/p1") == true }
        deleteFirstOnItsCard(openMyLandscapesPage(1))
        idleUntil { shownLandscapeId() == "com.yowindow.village" }
        assertEquals("com.yowindow.village", shownLandscapeId())
    }

    /**
     * Taps the landscape at [index] on the open category page and presses Open on its card.
     */
    private fun openFromCategoryPage(index: Int) {
        val page = checkNotNull(checkNotNull(organizer()).childFragmentManager.findFragmentById(R.id.landscape_categories_fragment))
        val list = page.requireView().findViewById<RecyclerView>(R.id.list)
        // The page's list fills in over time, so the wait needs more than index children before
        // the tap.
        idleUntil { list.childCount > index }
        list.getChildAt(index).performClick()
        val activity = controller.get()
        idleUntil { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val started = checkNotNull(shadowOf(activity).nextStartedActivityForResult)
        val card = Robolectric.buildActivity(CalreNoActivity::class.java, started.intent).setup().get()
        idleUntil { card.findViewById<View>(R.id.action_button)?.isShown == true }
        card.findViewById<View>(R.id.action_button).performClick()
        shadowOf(activity).receiveResult(started.intent, shadowOf(card).resultCode, shadowOf(card).resultIntent)
    }

    @Test
    fun aLandscapePickedOnACategoryPageOpenedAgainGivesOneResult() {
        fragment.win.glView.screen.landscapeButton.tapAction()
        idleUntil { organizer()?.isVisible == true && categoryInOrganizer("Landscapes") != null }
        checkNotNull(categoryInOrganizer("Landscapes")).findViewById<View>(R.id.title).performClick()
        openFromCategoryPage(2)
        idleUntil { shownLandscapeId() == "com.yowindow.ocean" }
        assertFalse(checkNotNull(organizer()).isVisible)
        var results = 0
        // openLandscapeOrganizer gets a callback that counts results. Picking on the page left
        // open from before must call it exactly once.
        fragment.win.openLandscapeOrganizer { results++ }
        idleUntil { organizer()?.isVisible == true }
        openFromCategoryPage(1)
        idleUntil { shownLandscapeId() != "com.yowindow.ocean" }
        assertEquals(1, results)
    }

    @Test
    fun aLandscapePickedOnACategoryPageIsTheOneMarkedThereWhenTheOrganizerIsOpenedAgain() {
        fragment.win.glView.screen.landscapeButton.tapAction()
        idleUntil { organizer()?.isVisible == true && categoryInOrganizer("Landscapes") != null }
        checkNotNull(categoryInOrganizer("Landscapes")).findViewById<View>(R.id.title).performClick()
        openFromCategoryPage(2)
        idleUntil { shownLandscapeId() == "com.yowindow.ocean" }
        fragment.win.glView.screen.landscapeButton.tapAction()
        idleUntil { organizer()?.isVisible == true }
        val page = checkNotNull(checkNotNull(organizer()).childFragmentManager.findFragmentById(R.id.landscape_categories_fragment))
        val list = page.requireView().findViewById<RecyclerView>(R.id.list)
        // The page left open from before is shown again, and only its cell 2, the ocean, may be
        // activated.
        assertEquals(listOf(2), (0 until list.childCount).filter { list.getChildAt(it).isActivated })
    }

    @Test
    fun panAndCropOnTheCardOfTheShownLandscapeOpensItsPanPage() {
        val made = File(LandscapeUtils.getAuthoredLandscapesDir().path, "p1").apply { mkdirs() }
        // Unlike makeOwnLandscape, this manifest declares type "picture".
        File(made, "landscape.ywlj").writeText("""{"name": "Lake", "type": "picture", "views": [{"id": "main"}]}""")
        File(made, "photo.jpg").outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        openFromOrganizer("My landscapes", 0)
        idleUntil { shownLandscapeId()?.endsWith("/p1") == true }
        val id = shownLandscapeId()
        // the card menu's Pan and Crop
        chooseOnTheCard(cellInOrganizer("My landscapes", 0), 65536)
        val edit = fragment.win.editLandscapeController
        idleUntil { edit.page is PanPage }
        assertTrue(edit.page is PanPage)
        // Pan and Crop on the shown landscape must not change which landscape is shown.
        assertEquals(id, shownLandscapeId())
    }

    /**
     * Horizon Level on the card of the shown one of My landscapes: the level dragged down stands
     * in the landscape shown on the main screen after Finish, as it is saved.
     */
    @Test
    fun theHorizonLevelSetFromTheCardIsTheOneTheMainScreenShows() {
        val made = File(LandscapeUtils.getAuthoredLandscapesDir().path, "p4").apply { mkdirs() }
        // The manifest starts at horizonLevel 15, the value the saved level has to exceed after
        // the drag.
        File(made, "landscape.ywlj").writeText("""{"name": "Lake", "type": "picture", "views": [{"id": "main", "horizonLevel": 15, "wantSky": true}]}""")
        File(made, "photo.jpg").outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        openFromOrganizer("My landscapes", 0)
        idleUntil { shownLandscapeId()?.endsWith("/p4") == true }
        // the card menu's Horizon Level
        chooseOnTheCard(cellInOrganizer("My landscapes", 0), 1048576)
        val edit = fragment.win.editLandscapeController
        idleUntil { edit.page is HorizonPage }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // the level line lies just above the glass
        val level = edit.screen.children[edit.screen.children.indexOf((edit.page as HorizonPage).glass) + 1]
        // Touch events go to the first child of main_content.
        val surface = controller.get().findViewById<ViewGroup>(R.id.main_content)!!.getChildAt(0)
        val t0 = SystemClock.uptimeMillis()
        listOf(level.y, level.y + 20, level.y + 200, level.y + 200).forEachIndexed { i, y ->
            val action = listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP)[i]
            surface.dispatchTouchEvent(MotionEvent.obtain(t0, t0 + i * 50L, action, 540f, y, 0))
        }
        val saved = File(made, "landscape.ywlj")
        // Reads horizonLevel from the saved text, or 15 when the key is absent, so the wait below
        // ends only once a larger level is written.
        val savedLevel = { Regex("\"horizonLevel\":(\\d+)").find(saved.readText())?.groupValues?.get(1)?.toInt() ?: 15 }
        idleUntil { savedLevel() > 15 }
        edit.onNextButtonAction(null)
        idleUntil { !edit.isOpen }
        assertTrue(savedLevel() > 15)
        // The landscape loaded on the main screen must carry the same level as the file.
        assertEquals(savedLevel(), fragment.win.glView.landscapeHost.landscape.model.landscapeViewInfo.manifest.horizonLevel)
    }

    /**
     * Horizon Level on the card of one of My landscapes with a depth map saves its manifest with
     * the depth map's parameters and the HUD conflict level, as the next start reads them.
     */
    @Test
    fun theHorizonLevelFromTheCardKeepsTheDepthAndHudConflictLevelSaved() {
        val made = File(LandscapeUtils.getAuthoredLandscapesDir().path, "p5").apply { mkdirs() }
        val saved = File(made, "landscape.ywlj")
        saved.writeText("""{"name": "Lake", "type": "picture", "views": [{"id": "main", "horizonLevel": 15, "hudConflictLevel": 20, "depth": {"nearMeters": 50}}]}""")
        for (name in listOf("photo.jpg", "depth_map.jpg")) {
            File(made, name).outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        }
        // the card menu's Horizon Level, which saves the manifest as its page opens
        chooseOnTheCard(cellInOrganizer("My landscapes", 0), 1048576)
        val edit = fragment.win.editLandscapeController
        // The wait covers both the page and an "isNight" key in the file, the sign that the
        // manifest was rewritten.
        idleUntil { edit.page is HorizonPage && saved.readText().contains("\"isNight\"") }
        edit.onNextButtonAction(null)
        idleUntil { !edit.isOpen }
        val view = saved.inputStream().use { LandscapeManifestIo.loadJson(it) }.defaultView
        // The reloaded view must keep the nearMeters of 50 and the hudConflictLevel of 20 written
        // at the start.
        assertEquals(50f, view.depthInfo?.nearMeters)
        assertEquals(20, view.hudConflictLevel)
    }

    @Test
    fun panAndCropOnTheCardOfALandscapeNotShownOpensItsPanPageOverIt() {
        makeOwnLandscape("p3")
        // The shown id is taken before p3's Pan and Crop, so the wait can see the main screen
        // switch to p3 under the pan page.
        val shown = shownLandscapeId()
        val cell = cellInOrganizer("My landscapes", 0)
        // the card menu's Pan and Crop
        chooseOnTheCard(cell, 65536)
        val edit = fragment.win.editLandscapeController
        idleUntil { edit.page is PanPage && shownLandscapeId() != shown }
        assertTrue(edit.page is PanPage)
        assertTrue(checkNotNull(shownLandscapeId()).endsWith("/p3"))
    }

    /**
     * Back on that pan page gives the organizer again, and Back there the main screen, which shows
     * the place's own landscape again, not the one left unedited.
     */
    @Test
    fun backFromThePanPageOfALandscapeNotShownShowsThePlacesLandscapeAgain() {
        val shown = shownLandscapeId()
        // Reuses the previous test to reach the pan page over p3; two Backs must then bring back
        // the landscape shown at the start, with the editor closed.
        panAndCropOnTheCardOfALandscapeNotShownOpensItsPanPageOverIt()
        controller.get().onBackPressed()
        idleUntil { organizer()?.isVisible == true }
        controller.get().onBackPressed()
        idleUntil(50) { shownLandscapeId() == shown }
        assertFalse(fragment.win.editLandscapeController.isOpen)
        assertEquals(shown, shownLandscapeId())
    }

    @Test
    fun panAndCropOnTheCardOfACategoryPageOpensItsPanPage() {
        val made = File(LandscapeUtils.getAuthoredLandscapesDir().path, "p2").apply { mkdirs() }
        File(made, "landscape.ywlj").writeText("""{"name": "Lake", "type": "picture", "views": [{"id": "main"}]}""")
        File(made, "photo.jpg").outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        openFromOrganizer("My landscapes", 0)
        idleUntil { shownLandscapeId()?.endsWith("/p2") == true }
        val id = shownLandscapeId()
        // The organizer is reopened through the window's own call, and the My landscapes page is
        // entered from its title.
        fragment.win.openLandscapeOrganizer()
        idleUntil { organizer()?.isVisible == true && categoryInOrganizer("My landscapes") != null }
        checkNotNull(categoryInOrganizer("My landscapes")).findViewById<View>(R.id.title).performClick()
        val page = checkNotNull(checkNotNull(organizer()).childFragmentManager.findFragmentById(R.id.landscape_categories_fragment))
        val list = page.requireView().findViewById<RecyclerView>(R.id.list)
        idleUntil { list.childCount > 0 }
        // the card menu's Pan and Crop
        chooseOnTheCard(list.getChildAt(0), 65536)
        val edit = fragment.win.editLandscapeController
        idleUntil { edit.page is PanPage }
        assertTrue(edit.page is PanPage)
        assertEquals(id, shownLandscapeId())
    }

    @Test
    fun theShowcaseThatFailedToLoadLoadsWhenTheOrganizerIsOpenedAgain() {
        // While the showcase API path fails, no Group 1 row may be listed, even after two seconds.
        local.server.failingPaths.add("/api/showcase")
        fragment.win.glView.screen.landscapeButton.tapAction()
        idleUntil { organizer()?.isVisible == true && categoryInOrganizer("Random landscape") != null }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(categoryInOrganizer("Group 1") == null)
        controller.get().onBackPressed()
        local.server.failingPaths.clear()
        fragment.win.glView.screen.landscapeButton.tapAction()
        idleUntil {
            // The categories list is scrolled on each check so lower rows get laid out and can be
            // found by title.
            checkNotNull(organizer()).requireView().findViewById<RecyclerView>(R.id.categories).scrollBy(0, 100)
            categoryInOrganizer("Group 1") != null
        }
        assertTrue(categoryInOrganizer("Group 1") != null)
    }

    @Test
    fun theNextDaysShowcaseIsListedWhenTheOrganizerIsOpenedAgain() {
        fragment.win.glView.screen.landscapeButton.tapAction()
        idleUntil { organizer()?.isVisible == true && categoryInOrganizer("Random landscape") != null }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        controller.get().onBackPressed()
        // A day on, the showcase's check, as CheckShowcaseVersionWorker runs it, brings the day's group.
        local.server.clock = Clock.offset(Clock.systemUTC(), Duration.ofDays(1))
        YoModel.showcaseRepo.requestLoadShowcaseTask(true)
        idleUntil { !YoModel.showcaseRepo.isShowcaseLoading() }
        val title = "New on " + LocalDate.now(ZoneOffset.UTC).plusDays(1)
        fragment.win.glView.screen.landscapeButton.tapAction()
        idleUntil {
            checkNotNull(organizer()).requireView().findViewById<RecyclerView>(R.id.categories).scrollBy(0, 100)
            categoryInOrganizer(title) != null
        }
        assertTrue(categoryInOrganizer(title) != null)
    }
}
