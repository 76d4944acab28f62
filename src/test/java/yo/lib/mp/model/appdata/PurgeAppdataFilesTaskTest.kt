package yo.lib.mp.model.appdata

import android.app.Application
import android.os.Looper
import core.AppHolder
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import time.TimeUtils
import yo.lib.mp.model.database.MpOptionsDatabaseAccess
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = PurgeAppdataFilesTaskTest.NoExtraStorageApp::class)
class PurgeAppdataFilesTaskTest {
    /** A device whose external storage is not available. */
    class NoExtraStorageApp : Application() {
        override fun getExternalFilesDir(type: String?): File? = null
    }

    @Test
    fun withoutExtraStorageAnExpiredFileLeavesTheAppsFiles() {
        val app = RuntimeEnvironment.getApplication()
        AppHolder.attach(app)
        val file = File(app.filesDir, "appdata/purge-test/expired.bin")
        file.parentFile!!.mkdirs()
        file.writeText("expired")
        val queries = MpOptionsDatabaseAccess.INSTANCE.db.appdataFilesQueries
        queries.insertAppdataFile("purge-test/expired.bin", TimeUtils.formatGmt(TimeUtils.now() - TimeUtils.DAY_MS))
        val relative = File("appdata/purge-test")
        try {
            val task = PurgeAppdataFilesTask()
            task.start()
            var n = 0
            while (!task.isFinished && n++ < 200) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(10)
            }
            assertTrue(task.isFinished)
            assertFalse(file.exists())
            assertFalse(relative.exists())
        } finally {
            relative.deleteRecursively()
            relative.parentFile!!.delete()
        }
    }
}
