/*
 * Builds a PhotoData with a 20x20 mask whose top ten rows are white and the rest transparent, plus
 * a 40x40 photo at scale 2. It then runs HorizonLevelFromMaskLoader and checks the horizon level
 * that the loader writes into the manifest's default view.
 */
package horizon

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import core.AppHolder
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import photo.PhotoData
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeManifest

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class HorizonLevelFromMaskLoaderTest {
    @Before
    fun attach() {
        // Attaches the application to AppHolder before each test, ahead of any code that reads the
        // context.
        AppHolder.attach(RuntimeEnvironment.getApplication())
    }

    @Test
    fun horizonIsTheLowestSkyRowOfTheMask() {
        val info = LandscapeInfo("#temp")
        info.manifest = LandscapeManifest()
        val mask = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888)
        // Rows 0 to 9 become white; rows 10 to 19 keep the transparent fill of a new bitmap.
        for (y in 0 until 10) for (x in 0 until 20) mask.setPixel(x, y, Color.WHITE)
        val data = PhotoData(info, null).apply {
            setMask(mask)
            setPhoto(Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888))
            setScale(2)
        }

        val task = HorizonLevelFromMaskLoader(data)
        task.start()
        // Polls for up to 300 rounds, idling the main looper and sleeping 10 ms between rounds so
        // the task can finish.
        for (i in 0 until 300) {
            shadowOf(Looper.getMainLooper()).idle()
            if (task.isFinished) break
            Thread.sleep(10)
        }

        // The lowest white row is 9, and times the scale of 2 it gives 18 in photo pixels.
        assertEquals(18, info.manifest.defaultView.horizonLevel)
    }
}
