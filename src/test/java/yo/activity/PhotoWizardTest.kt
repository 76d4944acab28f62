package yo.activity

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.provider.DocumentsContract
import app.landscape3.LandscapeRepositoryFactory
import app.main.MainFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import yo.lib.mp.model.FolderDocumentsProvider
import yo.lib.mp.model.LocalServerRule
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.landscapeStorage
import yo.lib.mp.model.location.LocationInfoCache
import yo.lib.mp.model.storage.YoStorage
import yo.lib.mp.window.edit.PanPage
import yo.lib.mp.window.edit.SkyEdgePage
import java.io.File
import android.os.SystemClock
import android.view.MotionEvent
import android.view.ViewGroup
import app.ui.button.PressButton
import geom.Vector2
import rs.lib.mp.pixi.DisplayContainer
import yo.app.R
import yo.lib.mp.window.edit.HorizonPage
import app.ui.skin.Slider
import graphics.sprite.TextField
import rs.lib.mp.ui.SliderContainer

/**
 * The photo landscape wizard from the main screen's gallery action: the picked photo is sent for
 * sky detection, the pages are stepped through, and the new landscape is shown, listed and saved.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MainThreadGlSurface::class, Es3Gles::class, FileImageView::class])
class PhotoWizardTest {
    @get:Rule
    val local = LocalServerRule()

    private var run: MainScreenRun? = null

    /**
     * A photo with a blue sky over its upper half gets a mask over its sky, and its horizon, found
     * in the mask, at the foot of the sky (row 150 of 300); a dark photo has no sky, and its
     * landscape is made without a mask.
     */
    @Test
    fun galleryPhotosBecomeLandscapesInTurn() {
        val fragment = launch()
        val made = listOf(true, false).map { hasSky -> makeLandscape(fragment, hasSky) }
        val mask = BitmapFactory.decodeFile(made[0].removePrefix("file://") + "/mask.png")
        assertEquals(255, Color.alpha(mask.getPixel(200, 100)))
        assertEquals(0, Color.alpha(mask.getPixel(200, 250)))
        val manifest = File(made[0].removePrefix("file://"), "landscape.ywlj").readText()
        assertEquals(150f, Regex("\"horizonLevel\":(-?\\d+)").find(manifest)!!.groupValues[1].toFloat(), 2f)
        assertFalse(File(made[1].removePrefix("file://"), "mask.png").exists())
        val listed = LandscapeRepositoryFactory.create("author").loadViewItems().map { it.landscapeId }
        assertTrue(listed.containsAll(made))
    }

    /**
     * A landscape made with the wizard ends the launch's "Add your photo" prompt, after a restart
     * too.
     */
    @Test
    fun aLandscapeMadeIsKnownAfterARestart() {
        makeLandscape(launch(), true)
        // The restarted app reads the stored options.
        YoModel.options.readRootJson(YoModel.options.readStoredJson())
        assertTrue(GeneralOptions.wasPhotoLandscapeMade)
    }

    /**
     * The wizard's finish offers to save the landscape; saved, it moves to the folder the user
     * picks.
     */
    @Test
    fun finishedLandscapeIsSavedToThePickedFolder() {
        val storage = File(RuntimeEnvironment.getApplication().cacheDir, "storage")
        FolderDocumentsProvider.install(storage)
        val fragment = launch()
        val activity = fragment.requireActivity()
        val source = File(makeLandscape(fragment, true).removePrefix("file://"))
        val offer = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        assertTrue(offer.isShowing)
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        MainScreenRun.idleUntil { ShadowDialog.getLatestDialog() !== offer }
        (ShadowDialog.getLatestDialog() as android.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        MainScreenRun.idleUntil { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.intent.action)
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(FolderDocumentsProvider.treeUri))
        val saved = File(storage, "Landscapes/my/" + source.name)
        MainScreenRun.idleUntil { !source.exists() }
        assertTrue(File(saved, "landscape.ywlj").isFile)
        assertTrue(File(saved, "photo.jpg").isFile)
        assertTrue(File(saved, "mask.png").isFile)
        assertFalse(source.exists())
    }

    /**
     * With the storage folder set, a landscape made from a photo is made in its "my" folder and
     * listed in "My landscapes".
     */
    @Test
    fun withTheStorageSetANewLandscapeIsMadeInIt() {
        val storage = File(RuntimeEnvironment.getApplication().cacheDir, "storage")
        FolderDocumentsProvider.install(storage)
        YoStorage.landscapeStorage.initializeWithUri(FolderDocumentsProvider.treeUri.toString())
        val id = makeLandscape(launch(), true)
        val folder = File(storage, "Landscapes/my/" + Uri.parse(id).lastPathSegment!!.substringAfterLast('/'))
        assertEquals(setOf("landscape.ywlj", "photo.jpg", "mask.png", ".nomedia"), folder.list()!!.toSet())
        assertTrue(LandscapeRepositoryFactory.create("author").loadViewItems().any { it.landscapeId == id })
    }

    /**
     * The sky edge page's "Horizon Level" on the new landscape: the level dragged to a screen y
     * stands there, the manifest keeps that point in the view's unscaled pixels, where the view
     * draws its horizon, and the finished landscape on the main screen has its horizon at the
     * same point of the picture, saved with it.
     */
    @Test
    fun horizonLevelIsSetWhereTheLevelIsDragged() {
        val fragment = launch()
        val activity = fragment.requireActivity()
        val edit = fragment.win.editLandscapeController
        fragment.openGallery()
        MainScreenRun.idleUntil { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val pick = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo(true))))
        MainScreenRun.idleUntil { edit.page is SkyEdgePage }
        assertEquals(edit.requireLandscapeId(), edit.screen.landscape.landscapeInfoOrNull?.id)
        // the landscape's entry zoom (1.6 s) is over before the level is taken
        val shown = System.currentTimeMillis()
        MainScreenRun.idleUntil { System.currentTimeMillis() - shown > 2000 }
        val button = edit.hContainer.children.flatMap { (it as DisplayContainer).children }.filterIsInstance<PressButton>().first { it.orCreateLabel.text == "Horizon Level" }
        val surface = activity.findViewById<ViewGroup>(R.id.main_content)!!.getChildAt(0)
        val tap = button.localToGlobal(Vector2(button.width / 2, button.height / 2))
        val t0 = SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEachIndexed { i, action ->
            surface.dispatchTouchEvent(MotionEvent.obtain(t0, t0 + i * 50L, action, tap.x, tap.y, 0))
        }
        MainScreenRun.idleUntil { edit.page is HorizonPage }
        // the level line lies just above the glass
        val level = edit.screen.children[edit.screen.children.indexOf((edit.page as HorizonPage).glass) + 1]
        val view = edit.screen.landscape.model
        val before = view.landscapeViewInfo.manifest.horizonLevel
        val y = 1500f
        listOf(level.y, level.y - 20, y, y).forEachIndexed { i, at ->
            val action = listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP)[i]
            surface.dispatchTouchEvent(MotionEvent.obtain(t0, t0 + i * 50L, action, 540f, at, 0))
        }
        MainScreenRun.idleUntil { view.landscapeViewInfo.manifest.horizonLevel != before }
        val picture = checkNotNull(view.horizonPart.dob)
        val top = picture.localToGlobal(Vector2(0f, 0f)).y
        val bottom = picture.localToGlobal(Vector2(0f, view.height2.toFloat())).y
        // within one of the view's pixels, the level's step
        assertEquals(y, level.y, picture.scale)
        assertEquals(((y - top) / (bottom - top) * view.height2 / view.stageScale).toInt(), view.landscapeViewInfo.manifest.horizonLevel)
        assertEquals(y, view.horizonY, picture.scale)
        val landscapeId = edit.requireLandscapeId()
        listOf({ edit.page is SkyEdgePage }, { edit.page is PanPage }, { !edit.isOpen }).forEach { reached ->
            edit.onNextButtonAction(null)
            MainScreenRun.idleUntil(reached)
        }
        MainScreenRun.idleUntil { fragment.win.glView.landscapeHost.landscape.landscapeInfoOrNull?.id == landscapeId }
        val main = fragment.win.glView.landscapeHost.landscape.model
        val mainPicture = checkNotNull(main.horizonPart.dob)
        val mainTop = mainPicture.localToGlobal(Vector2(0f, 0f)).y
        val mainBottom = mainPicture.localToGlobal(Vector2(0f, main.height2.toFloat())).y
        assertEquals((y - top) / (bottom - top), (main.horizonY - mainTop) / (mainBottom - mainTop), 0.01f)
        val saved = File(landscapeId.removePrefix("file://"), "landscape.ywlj")
        val savedLevel = "\"horizonLevel\":${main.landscapeViewInfo.manifest.horizonLevel},"
        MainScreenRun.idleUntil { saved.readText().contains(savedLevel) }
        assertTrue(saved.readText().contains(savedLevel))
    }

    /**
     * A finger's drag on the last page, Pan and Crop, arranges the photo: the new landscape stays
     * shown, and the arrangement is saved with it.
     */
    @Test
    fun aDragOnThePanPageArrangesTheNewLandscape() {
        val fragment = launch()
        val surface = fragment.requireActivity().findViewById<ViewGroup>(R.id.main_content)!!.getChildAt(0)
        var shownAfterDrag: String? = null
        val id = makeLandscape(fragment, true) {
            val t0 = SystemClock.uptimeMillis()
            listOf(900f, 880f, 800f, 800f).forEachIndexed { i, y ->
                val action = listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP)[i]
                surface.dispatchTouchEvent(MotionEvent.obtain(t0, t0 + i * 50L, action, 540f - 100f * i, y, 0))
            }
            val dragged = System.currentTimeMillis()
            MainScreenRun.idleUntil { System.currentTimeMillis() - dragged > 1000 }
            shownAfterDrag = fragment.win.glView.landscapeHost.landscape.landscapeInfoOrNull?.id
        }
        assertEquals(id, shownAfterDrag)
        val saved = File(id.removePrefix("file://"), "landscape.ywlj")
        MainScreenRun.idleUntil { saved.readText().contains("\"orientations\"") }
        assertTrue(saved.readText().contains("\"orientations\""))
    }

    /**
     * A pinch on the main screen zooms the new landscape, and its view, saved, stays when the
     * landscape is laid out again.
     */
    @Test
    fun aViewZoomedOnTheMainScreenStaysAfterALayout() {
        val fragment = launch()
        makeLandscape(fragment, true)
        val surface = fragment.requireActivity().findViewById<ViewGroup>(R.id.main_content)!!.getChildAt(0)
        val t0 = SystemClock.uptimeMillis()
        fun touch(i: Int, action: Int, n: Int) = surface.dispatchTouchEvent(MotionEvent.obtain(t0, t0 + i * 30L, action, n,
            Array(n) { p -> MotionEvent.PointerProperties().also { it.id = p } }, Array(n) { p -> MotionEvent.PointerCoords().also { it.x = 540f + (2 * p - 1) * (100f + 20f * i); it.y = 900f } }, 0, 0, 1f, 1f, 0, 0, 0, 0))
        touch(0, MotionEvent.ACTION_DOWN, 1)
        touch(0, MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2)
        for (i in 1..10) touch(i, MotionEvent.ACTION_MOVE, 2)
        touch(10, MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2)
        touch(11, MotionEvent.ACTION_UP, 1)
        val host = fragment.win.glView.landscapeHost
        val saved = { host.landscape.requiredInfo.getMainInfo().getOrientationInfo(1).transform?.scale }
        MainScreenRun.idleUntil { saved() != null }
        fragment.win.glThreadController.post { host.landscapeNest.refresh() }
        val laidOut = System.currentTimeMillis()
        MainScreenRun.idleUntil { System.currentTimeMillis() - laidOut > 1000 }
        assertEquals(saved(), host.landscape.model.transform.scale)
    }

    /**
     * Back pressed while a photo landscape opens for its Horizon page (the card's Horizon, with
     * the village shown) keeps the landscape: the page shows once it has opened.
     */
    @Test
    fun backWhileALandscapeOpensForItsHorizonPageKeepsIt() {
        val fragment = launch()
        val edit = fragment.win.editLandscapeController
        val id = openForItsHorizonPageWithTheVillageShown(fragment)
        fragment.requireActivity().onBackPressed()
        MainScreenRun.idleUntil { edit.page is HorizonPage }
        assertTrue(edit.page is HorizonPage)
        assertTrue(File(id.removePrefix("file://")).exists())
    }

    /**
     * The app closed while a photo landscape opens for its Horizon page (the card's Horizon, with
     * the village shown) closes without an error, and the next start shows the village again.
     */
    @Test
    fun closingWhileALandscapeOpensForItsHorizonPageLeavesTheVillage() {
        val id = openForItsHorizonPageWithTheVillageShown(launch())
        checkNotNull(run).finish()
        val again = launch()
        MainScreenRun.idleUntil { again.win.glView.landscapeHost.landscape.landscapeInfoOrNull?.id == "com.yowindow.village" }
        assertEquals("com.yowindow.village", again.win.glView.landscapeHost.landscape.landscapeInfoOrNull?.id)
        assertTrue(File(id.removePrefix("file://")).exists())
    }

    /**
     * The sky edge page's slider dragged from a quarter to three quarters of its track: the new
     * landscape's sky edge blur follows it and is saved with it, and the slider's label shows it.
     */
    @Test
    fun skyEdgeSliderSetsTheMaskBlur() {
        val fragment = launch()
        val activity = fragment.requireActivity()
        val edit = fragment.win.editLandscapeController
        fragment.openGallery()
        MainScreenRun.idleUntil { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val pick = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo(true))))
        MainScreenRun.idleUntil { edit.page is SkyEdgePage && edit.screen.children.any { it.name == "skyEdgeContainer" } }
        val slider = (edit.screen.children.first { it.name == "skyEdgeContainer" } as SliderContainer).content as Slider
        val manifest = edit.screen.landscape.requiredInfo.defaultView.manifest
        val surface = activity.findViewById<ViewGroup>(R.id.main_content)!!.getChildAt(0)
        val from = slider.localToGlobal(Vector2(slider.leftInset + slider.getTrackWidth() * 0.25f, slider.topInset))
        val to = slider.localToGlobal(Vector2(slider.leftInset + slider.getTrackWidth() * 0.75f, slider.topInset))
        val t0 = SystemClock.uptimeMillis()
        listOf(from, to, to).forEachIndexed { i, at ->
            val action = listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP)[i]
            surface.dispatchTouchEvent(MotionEvent.obtain(t0, t0 + i * 50L, action, at.x, at.y, 0))
        }
        MainScreenRun.idleUntil { manifest.maskBlurRadius > 0.7f }
        assertEquals(0.75f, manifest.maskBlurRadius, 0.01f)
        assertEquals("Sky edge0.75", slider.children.filterIsInstance<TextField>().single().text)
        val saved = File(edit.requireLandscapeId().removePrefix("file://"), "landscape.ywlj")
        val savedRadius = { Regex("\"maskBlurRadius\":\"?([-0-9.eE]+)").find(saved.readText())?.groupValues?.get(1)?.toFloat() }
        MainScreenRun.idleUntil { savedRadius() == manifest.maskBlurRadius }
        assertEquals(manifest.maskBlurRadius, savedRadius())
    }

    /**
     * The device's Back on the sky cutout page goes back to the photo picker and closes the page;
     * the picker cancelled then, the wizard ends.
     */
    @Test
    fun backOnTheSkyCutoutReturnsToThePicker() {
        val fragment = launch()
        val activity = fragment.requireActivity()
        val edit = fragment.win.editLandscapeController
        val cutout = { fragment.childFragmentManager.findFragmentById(R.id.landscape_edit_fragment) }
        fragment.openGallery()
        MainScreenRun.idleUntil { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val pick = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo(true))))
        onCutoutShown(fragment) { activity.onBackPressed() }
        MainScreenRun.idleUntil { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val again = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(again.intent, Activity.RESULT_CANCELED, null)
        val t = System.currentTimeMillis()
        MainScreenRun.idleUntil { System.currentTimeMillis() - t > 3000 }
        assertFalse(edit.isOpen)
        assertEquals(null, cutout())
    }

    /**
     * The sky cutout page's back button drops the landscape made from the picked photo: it is no
     * longer listed in "My landscapes".
     */
    @Test
    fun backOnTheSkyCutoutDropsTheNewLandscape() {
        val fragment = launch()
        val activity = fragment.requireActivity()
        val edit = fragment.win.editLandscapeController
        fragment.openGallery()
        MainScreenRun.idleUntil { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val pick = shadowOf(activity).nextStartedActivityForResult
        onCutoutShown(fragment) { it.requireView().findViewById<android.view.View>(R.id.back).performClick() }
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo(true))))
        MainScreenRun.idleUntil { edit.landscapeId != null && !File(edit.requireLandscapeId().removePrefix("file://")).exists() }
        val id = edit.requireLandscapeId()
        assertFalse(LandscapeRepositoryFactory.create("author").loadViewItems().any { it.landscapeId == id })
    }

    /**
     * The sky detection failing again after Retry shows its error again; Retry once the server
     * answers goes on to the sky edge page with no error left showing.
     */
    @Test
    fun aRetryThatFailsTooShowsTheErrorAgain() {
        val fragment = launch()
        val activity = fragment.requireActivity()
        val edit = fragment.win.editLandscapeController
        local.server.failingPaths.add("/q_sky_mask")
        fragment.openGallery()
        MainScreenRun.idleUntil { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val pick = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo(true))))
        MainScreenRun.idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val first = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        first.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        MainScreenRun.idleUntil { ShadowDialog.getLatestDialog().let { it !== first && it.isShowing } }
        val second = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        assertTrue(second !== first && second.isShowing)
        local.server.failingPaths.clear()
        second.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        MainScreenRun.idleUntil { edit.page is SkyEdgePage }
        assertTrue(edit.page is SkyEdgePage)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    /**
     * With the storage folder set, its disk full at the sky cutout's save ("No space left on
     * device") ends that save with an error: the wizard goes on to the sky edge.
     */
    @Test
    fun aSaveToAFullStorageLetsTheWizardGoOn() {
        FolderDocumentsProvider.install(File(RuntimeEnvironment.getApplication().cacheDir, "storage"))
        YoStorage.landscapeStorage.initializeWithUri(FolderDocumentsProvider.treeUri.toString())
        val fragment = launch()
        val edit = fragment.win.editLandscapeController
        pickWithSky(fragment) { FolderDocumentsProvider.isFull = true }
        MainScreenRun.idleUntil { edit.page is SkyEdgePage }
        assertTrue(edit.page is SkyEdgePage)
    }

    /**
     * In the app's files, a manifest that cannot be written at the sky cutout's save (a folder in
     * its place, unreadable as a full disk leaves it) ends that save with an error: the wizard goes
     * on, and as its landscape then cannot be opened, it ends.
     */
    @Test
    fun aSaveThatCannotBeWrittenEndsTheWizard() {
        val fragment = launch()
        val edit = fragment.win.editLandscapeController
        var blocked = false
        pickWithSky(fragment) {
            val manifest = File(edit.requireLandscapeId().removePrefix("file://"), "landscape.ywlj")
            blocked = manifest.delete() && manifest.mkdir()
        }
        MainScreenRun.idleUntil { blocked && !edit.isOpen }
        assertTrue(blocked)
        assertFalse(edit.isOpen)
    }

    /**
     * Picks a photo with sky from the gallery action and runs [onCutout] once the sky cutout page
     * shows, before its sky mask comes.
     */
    private fun pickWithSky(fragment: MainFragment, onCutout: () -> Unit) {
        val activity = fragment.requireActivity()
        fragment.openGallery()
        MainScreenRun.idleUntil { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val pick = shadowOf(activity).nextStartedActivityForResult
        onCutoutShown(fragment) { onCutout() }
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo(true))))
    }

    /**
     * A photo picked from a documents provider that no longer has it (deleted after the pick)
     * ends the wizard, as a dismissed pick does.
     */
    @Test
    fun aPickedPhotoThatIsGoneEndsTheWizard() {
        FolderDocumentsProvider.install(File(RuntimeEnvironment.getApplication().cacheDir, "storage"))
        val fragment = launch()
        val activity = fragment.requireActivity()
        val edit = fragment.win.editLandscapeController
        fragment.openGallery()
        MainScreenRun.idleUntil { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val pick = shadowOf(activity).nextStartedActivityForResult
        val gone = DocumentsContract.buildDocumentUri(FolderDocumentsProvider.AUTHORITY, "primary:Pictures/gone.jpg")
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(gone))
        MainScreenRun.idleUntil { !edit.isOpen }
        assertFalse(edit.isOpen)
    }

    /**
     * Runs the wizard from the gallery action with a picked photo to its last page, runs
     * [onPanPage] there and finishes it; the new landscape's id.
     */
    private fun makeLandscape(fragment: MainFragment, hasSky: Boolean, onPanPage: () -> Unit = {}): String {
        val activity = fragment.requireActivity()
        val edit = fragment.win.editLandscapeController
        fragment.openGallery()
        MainScreenRun.idleUntil { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo(hasSky))))
        var skyEdgeDone = false
        MainScreenRun.idleUntil {
            if (edit.page is SkyEdgePage && !skyEdgeDone) {
                skyEdgeDone = true
                edit.onNextButtonAction(null)
            }
            edit.page is PanPage
        }
        assertTrue(edit.page is PanPage)
        assertEquals(hasSky, edit.maskPng != null)
        val landscapeId = edit.requireLandscapeId()
        onPanPage()
        edit.onNextButtonAction(null)
        MainScreenRun.idleUntil { !edit.isOpen && fragment.win.glView.landscapeHost.landscape.landscapeInfoOrNull?.id == landscapeId }
        assertFalse(edit.isOpen)
        assertEquals(landscapeId, fragment.win.glView.landscapeHost.landscape.landscapeInfoOrNull?.id)
        return landscapeId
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
     * Runs [action] on the sky cutout page as soon as its view is made, before its sky mask comes.
     */
    private fun onCutoutShown(fragment: MainFragment, action: (androidx.fragment.app.Fragment) -> Unit) {
        fragment.childFragmentManager.registerFragmentLifecycleCallbacks(object : androidx.fragment.app.FragmentManager.FragmentLifecycleCallbacks() {
            override fun onFragmentViewCreated(fm: androidx.fragment.app.FragmentManager, f: androidx.fragment.app.Fragment, v: android.view.View, savedInstanceState: android.os.Bundle?) {
                fm.unregisterFragmentLifecycleCallbacks(this)
                android.os.Handler(android.os.Looper.getMainLooper()).post { action(f) }
            }
        }, false)
    }

    /**
     * A 400x300 picture: sky blue above its middle over dark ground, or dark all over.
     */
    private fun photo(hasSky: Boolean): File {
        val bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)
        for (y in 0 until 300) for (x in 0 until 400) {
            bitmap.setPixel(x, y, if (hasSky && y < 150) Color.rgb(120, 170, 230) else Color.rgb(40, 60, 30))
        }
        val file = File(RuntimeEnvironment.getApplication().cacheDir, "photo$hasSky.jpg")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        return file
    }

    /** A photo landscape made in the wizard, asked for its Horizon page with the village shown. */
    private fun openForItsHorizonPageWithTheVillageShown(fragment: MainFragment): String {
        val edit = fragment.win.editLandscapeController
        val id = makeLandscape(fragment, false)
        fragment.win.updateLandscapeLocation("com.yowindow.village", null)
        fragment.win.reloadLandscape(true)
        MainScreenRun.idleUntil { fragment.win.glView.landscapeHost.landscape.landscapeInfoOrNull?.id == "com.yowindow.village" }

        edit.editPage(edit.horizonPage, id) { _, _ -> }
        return id
    }

    private fun launch(): MainFragment =
        MainScreenRun().also { run = it }.fragment
}
