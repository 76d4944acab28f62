package yo.tv

import android.app.SearchManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Looper
import app.host3.Host
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import yo.lib.mp.model.LocalServerRule

/**
 * The television's search asks the app's TV suggestions provider and offers the places it finds.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "television")
class TvSearchSuggestionsTest {
    @get:Rule
    val local = LocalServerRule()

    @Test
    fun theTvSearchOffersThePlacesFound() {
        while (!Host.isLoadFinished) shadowOf(Looper.getMainLooper()).idle()
        val cursor = RuntimeEnvironment.getApplication().contentResolver
            .query(Uri.parse("content://yo.app.tv.search/search_suggest_query/Par"), null, null, null, null)!!

        cursor.moveToFirst()
        assertEquals("Paris", cursor.getString(cursor.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1)))
    }

    @Test
    fun aPickedPlaceGoesToTheTvScreenShown() {
        val context = RuntimeEnvironment.getApplication()
        val picked = Intent(Intent.ACTION_VIEW, Uri.parse("{\"geoname_id\":\"2988507\"}")).setClass(context, TvActivity::class.java)
        // the TV screen on top takes it in onNewIntent; a standard activity would start a second one
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, context.packageManager.resolveActivity(picked, 0)!!.activityInfo.launchMode)
    }
}
