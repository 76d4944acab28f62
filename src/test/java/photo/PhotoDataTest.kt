package photo

import android.app.Application
import android.graphics.Bitmap
import android.net.Uri
import android.os.Parcel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeManifest

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PhotoDataTest {
    @Test
    fun editedPhotoSurvivesParcelling() {
        val info = LandscapeInfo("#temp")
        info.manifest = LandscapeManifest().apply { name = "Lake"; defaultView.horizonLevel = 120 }
        val data = PhotoData(info, PhotoData(LandscapeInfo("file:///lake"), null)).apply {
            setPhoto(Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888))
            setPhotoUri(Uri.parse("content://photos/1"))
            setCropX(7)
            setRequiresBackup(true)
        }

        val parcel = Parcel.obtain()
        data.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        val restored = PhotoData.CREATOR.createFromParcel(parcel)

        assertTrue(restored.isTemporary())
        assertEquals("Lake", restored.landscapeInfo.manifest.name)
        assertEquals(120, restored.landscapeInfo.manifest.defaultView.horizonLevel)
        assertEquals("file:///lake", restored.original?.id())
        assertEquals(4, restored.photo.width)
        assertEquals("content://photos/1", restored.photoUri.toString())
        assertEquals(7, restored.cropX)
        assertTrue(restored.requiresBackup)
    }
}
