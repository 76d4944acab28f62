package yo.tv

import android.app.SearchManager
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
}
