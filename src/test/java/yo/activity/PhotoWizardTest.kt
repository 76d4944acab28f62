package yo.activity

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.view.View
import app.landscape3.LandscapeRepositoryFactory
import app.main.MainFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import yo.app.R
import yo.lib.mp.model.LocalServerRule
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfoCache
import yo.lib.mp.window.edit.PanPage
import yo.lib.mp.window.edit.SkyEdgePage
import java.io.File
import java.time.Duration

/**
 * The photo landscape wizard from the main screen's gallery action: the picked photo is sent for
 * sky detection, the pages are stepped through, and the new landscape is shown and listed.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MainThreadGlSurface::class, Es3Gles::class, FileImageView::class])
class PhotoWizardTest {
    @get:Rule
    val local = LocalServerRule()

    private var controller: ActivityController<MainActivity>? = null

    /**
     * A photo with a blue sky over its upper half gets a mask that keeps its ground; a dark photo
     * has no sky, and its landscape is made without a mask.
     */
    @Test
    fun galleryPhotosBecomeLandscapesInTurn() {
        val fragment = launch()
        val activity = fragment.requireActivity()
        val edit = fragment.win.editLandscapeController
        val made = ArrayList<String>()
        for (hasSky in listOf(true, false)) {
            fragment.openGallery()
            idleUntil { shadowOf(activity).peekNextStartedActivityForResult() != null }
            val pick = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
            shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo(hasSky))))
            var skyEdgeDone = false
            idleUntil {
                if (edit.page is SkyEdgePage && !skyEdgeDone) {
                    skyEdgeDone = true
                    edit.onNextButtonAction(null)
                }
                edit.page is PanPage
            }
            assertTrue(edit.page is PanPage)
            assertEquals(hasSky, edit.maskPng != null)
            val landscapeId = edit.requireLandscapeId()
            edit.onNextButtonAction(null)
            idleUntil { !edit.isOpen && fragment.win.glView.landscapeHost.landscape.landscapeInfoOrNull?.id == landscapeId }
            assertFalse(edit.isOpen)
            assertEquals(landscapeId, fragment.win.glView.landscapeHost.landscape.landscapeInfoOrNull?.id)
            made.add(landscapeId)
        }
        val mask = BitmapFactory.decodeFile(made[0].removePrefix("file://") + "/mask.png")
        assertEquals(0, Color.alpha(mask.getPixel(200, 100)))
        assertEquals(255, Color.alpha(mask.getPixel(200, 250)))
        assertFalse(File(made[1].removePrefix("file://"), "mask.png").exists())
        val listed = LandscapeRepositoryFactory.create("author").loadViewItems().map { it.landscapeId }
        assertTrue(listed.containsAll(made))
    }

    /**
     * The place shown keeps its landscape in the location cache, which outlives the test: the
     * landscape made here is let go of.
     */
    @After
    fun close() {
        val controller = controller ?: return
        val fragment = controller.get().supportFragmentManager.findFragmentById(R.id.dock) as MainFragment
        LocationInfoCache.getOrNull(YoModel.locationManager.resolveCityId(fragment.win.sceneModel.location.requireMainInfo().id))?.landscapeId = null
        controller.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }

    /**
     * A 400x300 picture: sky blue over green above its middle, or dark all over.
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

    private fun launch(): MainFragment {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        this.controller = controller
        val activity = controller.get()
        var answered: Any? = null
        idleUntil {
            val request = shadowOf(activity).lastRequestedPermission
            if (request != null && request !== answered) {
                answered = request
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
            }
            activity.findViewById<View>(R.id.wait_screen)?.isShown == false
        }
        return activity.supportFragmentManager.findFragmentById(R.id.dock) as MainFragment
    }

    /**
     * Runs the main looper until the condition holds, for at most 30 seconds of looper time.
     */
    private fun idleUntil(condition: () -> Boolean) {
        var steps = 0
        while (!condition() && steps < 300) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
            steps++
        }
    }
}
