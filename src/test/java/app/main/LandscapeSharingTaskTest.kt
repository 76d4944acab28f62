package app.main

import android.app.Application
import android.content.Intent
import android.net.Uri
import app.host3.Host
import core.AppHolder
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeUtils
import java.io.File
import java.util.zip.ZipInputStream

/**
 * Share > Landscape file of a landscape made from a photo, which is kept as a folder: the other app
 * gets a landscape file it can open.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LandscapeSharingTaskTest {
    @Test
    fun aLandscapeMadeFromAPhotoIsSentAsALandscapeFile() {
        // Both AppHolder and Host are attached before the directory is resolved and the task runs.
        val app = RuntimeEnvironment.getApplication()
        AppHolder.attach(app)
        Host.attachApplication(app)
        val garden = File(LandscapeUtils.getAuthoredLandscapesDir(), "p1").apply { mkdirs() }
        File(garden, "landscape.ywlj").writeText("""{"name": "Garden", "type": "picture", "views": [{"id": "main"}]}""")
        File(garden, "photo.jpg").writeText("jpeg")
        File(garden, "mask.png").writeText("png")
        // .nomedia is written so the archive can be checked to leave it out.
        File(garden, ".nomedia").writeText("")

        val task = LandscapeSharingTask(LandscapeInfo("file://" + garden.path))
        task.start()

        // resultIntent is read right after start with no waiting, so this relies on start
        // finishing the task before it returns.
        val uri = checkNotNull(checkNotNull(task.resultIntent).getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
        val entries = ArrayList<String>()
        ZipInputStream(checkNotNull(app.contentResolver.openInputStream(uri))).use { zip ->
            while (true) entries.add((zip.nextEntry ?: break).name)
        }
        // The entries are sorted so their order in the zip does not matter. .nomedia must not be
        // among them.
        assertEquals(listOf("landscape.ywlj", "mask.png", "photo.jpg"), entries.sorted())
    }
}
