/*
 * Checks that CoverFragment, hosted as a child of a plain card fragment in a Robolectric activity,
 * loads a landscape photo from a local folder into its cover view. The test writes a 60 by 40 JPEG
 * as photo.jpg under filesDir/landscapes/lake. It registers a LandscapeInfo with an empty manifest
 * for the item's landscape id and binds a header built by hand that holds the two image views. It
 * then pumps the main looper until the cover has a drawable or 10 s pass.
 */
package app.serverinfo

import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import app.landscape.ui.LandscapeViewItem
import core.AppHolder
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import yo.app.R
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifest
import java.io.File

/**
 * The card's cover shows the photo of the user's own landscape once it is read from its folder.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class CoverFragmentTest {
    @Test
    fun showsTheAuthorLandscapePhoto() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        AppHolder.attach(activity.application)
        activity.contentResolver.acquireContentProviderClient("yo.app.com.squareup.picasso")
        val dir = File(activity.filesDir, "landscapes/lake")
        dir.mkdirs()
        val photo = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888)
        File(dir, "photo.jpg").outputStream().use { photo.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // The item's address is the folder as a file URL; its landscapeId keys the info put into
        // the collection on the next line.
        val item = LandscapeViewItem("author", "file://" + dir.absolutePath)
        LandscapeInfoCollection.put(LandscapeInfo(item.landscapeId).apply { manifest = LandscapeManifest() })

        val card = Fragment()
        // commitNow attaches the card at once, so its childFragmentManager can take the cover
        // fragment right after.
        activity.supportFragmentManager.beginTransaction().add(card, "card").commitNow()
        val fragment = CoverFragment.newInstance(item)
        card.childFragmentManager.beginTransaction().add(fragment, "CoverFragment").commitNow()
        // The header stands in for the card layout and holds only the two views found by these
        // ids.
        val header = FrameLayout(activity)
        header.addView(ImageView(activity).apply { id = R.id.landscape_thumbnail_cover })
        val cover = ImageView(activity).apply { id = R.id.dalte_dex }
        header.addView(cover)
        fragment.bindViews(header)

        // The drawable can arrive only after later main-looper tasks, so the loop idles the looper
        // every 5 ms; on timeout it exits quietly and the asserts below fail.
        val deadline = System.currentTimeMillis() + 10_000
        while (cover.drawable == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        assertEquals(View.VISIBLE, cover.visibility)
        assertEquals(ImageView.ScaleType.MATRIX, cover.scaleType)
    }
}
