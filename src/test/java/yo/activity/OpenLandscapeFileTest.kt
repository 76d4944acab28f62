package yo.activity

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.DocumentsContract
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.main.MainFragment
import app.photo.PhotoLandscape
import app.photo.PhotoLandscapeView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import rs.lib.mp.pixi.MpTexture
import yo.app.R
import yo.lib.mp.model.FolderDocumentsProvider
import yo.lib.mp.model.LocalServerRule
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscapeStorage
import yo.lib.mp.model.location.LocationInfoCache
import yo.lib.mp.model.options.GeneralSettings
import yo.lib.mp.model.storage.YoStorage
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * A landscape file (.yla) opened from another app: the main screen shows it, imports it into the
 * landscape storage the user picks, shows the imported copy and offers it for sharing as a file.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MainThreadGlSurface::class, Es3Gles::class])
class OpenLandscapeFileTest {
    @get:Rule
    val local = LocalServerRule()

    private var run: MainScreenRun? = null

    private val storage = File(RuntimeEnvironment.getApplication().cacheDir, "storage")

    @Test
    fun viewedFileIsShownAndImported() {
        val fragment = openAndImport(archive("harbour.yla", MANIFEST, mask = true))

        fragment.shareController.share()
        val menu = ShadowDialog.getLatestDialog() as AlertDialog
        val adapter = menu.listView.adapter
        assertTrue((0 until adapter.count).map { adapter.getItem(it).toString() }.contains("Landscape file"))
        menu.dismiss()
    }

    /**
     * A file without a sky mask: its photo is the whole landscape, as opened and as imported.
     */
    @Test
    fun fileWithoutMaskIsShownAndImported() {
        openAndImport(archive("meadow.yla", MANIFEST, mask = false))
    }

    /**
     * A file manager's uri of a file whose name has accents and spaces comes percent-encoded.
     */
    @Test
    fun fileWithAccentedNameIsShownAndImported() {
        openAndImport(archive("Kraków & café.yla", MANIFEST, mask = true))
    }

    /**
     * A file the Files app hands over as a document of its documents provider.
     */
    @Test
    fun fileFromADocumentsProviderIsShownAndImported() {
        val download = File(RuntimeEnvironment.getApplication().cacheDir, "storage/Download").apply { mkdirs() }
        val file = archive("bay.yla", MANIFEST, mask = true).copyTo(File(download, "bay.yla"))
        openAndImport(file, DocumentsContract.buildDocumentUri(FolderDocumentsProvider.AUTHORITY, "primary:Download/bay.yla"))
    }

    @Test
    fun fileWithoutManifestIsNotOpened() {
        val fragment = launch(Uri.fromFile(archive("broken.yla", null, mask = true)))
        val shown = shownLandscapeId(fragment)
        MainScreenRun.idleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Error", ShadowToast.getTextOfLatestToast())
        assertEquals(shown, shownLandscapeId(fragment))
    }

    /**
     * The organizer, first listed before any storage folder was picked, lists the file imported
     * into the folder picked later under Recent.
     */
    @Test
    fun fileImportedAfterTheOrganizerWasListedIsUnderRecent() {
        local.fixHome("gn:2643743")
        GeneralSettings.setLocationOnboardingSeen(true)
        MainScreenRun().apply { rowCount(fragment, "Recent", 0) }.finish()
        val fragment = openAndImport(archive("bay.yla", MANIFEST, mask = true))
        assertEquals(1, rowCount(fragment, "Recent", 1))
    }

    /**
     * The folder picked at a file's import already holds one of the user's own landscapes: the
     * organizer, listed before, lists it under My landscapes.
     */
    @Test
    fun myLandscapesOfTheFolderPickedAtAnImportAreListed() {
        local.fixHome("gn:2643743")
        GeneralSettings.setLocationOnboardingSeen(true)
        MainScreenRun().apply { rowCount(fragment, "My landscapes", 0) }.finish()
        File(RuntimeEnvironment.getApplication().cacheDir, "storage/Landscapes/my/lake").apply {
            mkdirs()
            File(this, "landscape.ywlj").writeText(MANIFEST)
            File(this, "photo.jpg").outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        }
        val fragment = openAndImport(archive("bay.yla", MANIFEST, mask = true))
        assertEquals(1, rowCount(fragment, "My landscapes", 1))
    }

    /**
     * A second file opened while the app runs, imported into the folder picked for the first, is
     * listed under Recent by the organizer listed before it.
     */
    @Test
    fun aSecondFileImportedIsUnderRecent() {
        val fragment = openAndImport(archive("bay.yla", MANIFEST, mask = true))
        rowCount(fragment, "Recent", 1)
        checkNotNull(run).controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.fromFile(archive("cove.yla", MANIFEST, mask = true))))
        MainScreenRun.idleUntil { shownLandscapeId(fragment)?.endsWith(Uri.encode("imported/cove.yla")) == true }
        assertEquals(2, rowCount(fragment, "Recent", 2))
    }

    /**
     * A file imported into a full storage folder ("No space left on device") leaves no empty copy
     * under Recent.
     */
    @Test
    fun fileImportedIntoAFullFolderLeavesNothingUnderRecent() {
        val fragment = openAndPickFolder(Uri.fromFile(archive("bay.yla", MANIFEST, mask = true)), full = true)
        MainScreenRun.idleUntil { ShadowLog.getLogs().any { it.msg.contains("No space left on device") } }
        assertEquals(0, rowCount(fragment, "Recent", 0))
    }

    /**
     * A file opened while the main screen still loads is shown once it has loaded.
     */
    @Test
    fun fileOpenedWhileTheScreenLoadsIsShown() {
        local.fixHome("gn:2643743")
        GeneralSettings.setLocationOnboardingSeen(true)
        val controller = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).create().start().postCreate(null).resume()
        try {
            MainScreenRun.idleUntil { controller.get().supportFragmentManager.findFragmentById(R.id.dock) is MainFragment }
            val fragment = controller.get().supportFragmentManager.findFragmentById(R.id.dock) as MainFragment
            assertFalse(fragment.isAppReady())
            val file = archive("cove.yla", MANIFEST, mask = true)
            controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.fromFile(file)))
            controller.visible()
            MainScreenRun.idleUntil { fragment.isAppReady() && shownLandscapeId(fragment)?.startsWith("file:") == true }
            assertEquals("file://" + file.path, shownLandscapeId(fragment))
        } finally {
            controller.pause().stop().destroy()
        }
    }

    /**
     * The landscape storage's folder and the landscape the place shows (in the location cache)
     * outlive a test: they are let go of.
     */
    @After
    fun close() {
        YoStorage.landscapeStorage.forgetCurrentStorageFolder()
        val run = run ?: return
        LocationInfoCache.getOrNull(YoModel.locationManager.resolveCityId(run.fragment.win.sceneModel.location.requireMainInfo().id))?.landscapeId = null
        run.finish()
    }

    /**
     * Opens [file] from a VIEW intent of [uri], agrees to import it into a picked storage folder
     * and waits until the imported copy is shown.
     */
    private fun openAndImport(file: File, uri: Uri = Uri.fromFile(file)): MainFragment {
        val fragment = openAndPickFolder(uri)
        val imported = File(storage, "Landscapes/imported/${file.name}")
        MainScreenRun.idleUntil { shownLandscapeId(fragment)?.endsWith(Uri.encode("imported/${file.name}")) == true }
        assertTrue(imported.isFile)
        assertEquals(FolderDocumentsProvider.AUTHORITY, Uri.parse(shownLandscapeId(fragment)).authority)
        MainScreenRun.idleUntil { shownPhoto(fragment) != null }
        assertNotNull(shownPhoto(fragment))
        return fragment
    }

    /**
     * Opens [uri] from a VIEW intent and agrees to import it into the storage folder picked, which
     * is [full] from the pick on.
     */
    private fun openAndPickFolder(uri: Uri, full: Boolean = false): MainFragment {
        FolderDocumentsProvider.install(storage)
        val fragment = launch(uri)
        val activity = fragment.requireActivity()
        MainScreenRun.idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        MainScreenRun.idleUntil { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.intent.action)
        FolderDocumentsProvider.isFull = full
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(FolderDocumentsProvider.treeUri))
        return fragment
    }

    /**
     * Opens the organizer and gives the number of landscapes its row [title] lists, once it is
     * [wanted] or the wait has run out.
     */
    private fun rowCount(fragment: MainFragment, title: String, wanted: Int): Int? {
        fragment.win.glView.screen.landscapeButton.tapAction()
        var count: Int? = null
        MainScreenRun.idleUntil {
            val categories = fragment.childFragmentManager.findFragmentById(R.id.landscape_organizer_container)?.view?.findViewById<RecyclerView>(R.id.categories)
            val row = categories?.let { c -> (0 until c.childCount).map { c.getChildAt(it) } }?.find { it.findViewById<TextView>(R.id.title)?.text == title }
            count = row?.findViewById<RecyclerView>(R.id.list)?.adapter?.itemCount
            count == wanted
        }
        fragment.landscapeOrganizer.handleBackPressed()
        return count
    }

    private fun shownPhoto(fragment: MainFragment): MpTexture? =
        ((fragment.win.glView.landscapeHost.landscape as PhotoLandscape).model as PhotoLandscapeView).getBaseContainer()

    private fun shownLandscapeId(fragment: MainFragment): String? = fragment.win.glView.landscapeHost.landscape.landscapeInfoOrNull?.id

    /**
     * A landscape archive with the manifest, when given, a photo and, when [mask], its mask.
     */
    private fun archive(name: String, manifest: String?, mask: Boolean): File {
        val file = File(RuntimeEnvironment.getApplication().cacheDir, name)
        ZipOutputStream(file.outputStream()).use { zip ->
            if (manifest != null) {
                zip.putNextEntry(ZipEntry("landscape.ywlj"))
                zip.write(manifest.toByteArray())
                zip.closeEntry()
            }
            zip.putNextEntry(ZipEntry("photo.jpg"))
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, zip)
            zip.closeEntry()
            if (mask) {
                zip.putNextEntry(ZipEntry("mask.png"))
                Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, zip)
                zip.closeEntry()
            }
        }
        return file
    }

    private fun launch(uri: Uri): MainFragment {
        val intent = Intent(Intent.ACTION_VIEW, uri).setClass(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        return MainScreenRun(intent).also { run = it }.fragment
    }

    private companion object {
        const val MANIFEST = "{\"name\":\"Harbour\",\"type\":\"picture\",\"views\":[{\"id\":\"main\"}]}"
    }
}
