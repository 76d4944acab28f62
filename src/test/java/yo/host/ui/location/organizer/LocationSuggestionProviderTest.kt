/*
 * Drives the search suggestion content provider under Robolectric with the local server rule in
 * place, querying the suggest path with the typed text "Par" and reading rows back through the
 * SearchManager column names. One test expects a single row with a title, a subtitle and a JSON
 * intent payload carrying a geoname_id. The other marks the search path as failing on the server
 * and expects the word error in the intent data column.
 */
package yo.host.ui.location.organizer

import android.app.SearchManager
import android.net.Uri
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import yo.lib.mp.model.LocalServerRule

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class LocationSuggestionProviderTest {
    @get:Rule
    val local = LocalServerRule()

    @Test
    fun typedTextGivesPlacesFromTheServer() {
        val provider = Robolectric.setupContentProvider(LocationSuggestionProvider::class.java, "yo.app.search")
        // The text after search_suggest_query is the typed query, in the platform's search
        // suggestion URI form. checkNotNull fails the test at once if the provider returns no
        // cursor.
        val cursor = checkNotNull(provider.query(Uri.parse("content://yo.app.search/search_suggest_query/Par"), null, null, null, null))

        assertEquals(1, cursor.count)
        cursor.moveToFirst()
        assertEquals("Paris", cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)))
        assertEquals("Ile-de-France, France", cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_2)))
        val data = JSONObject(cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA)))
        assertEquals("2988507", data.getString("geoname_id"))
    }

    @Test
    fun aServerErrorGivesAnErrorRow() {
        // The path is marked as failing before the provider is queried, so the query's request to
        // it fails.
        local.server.failingPaths.add("/full_search")
        val provider = Robolectric.setupContentProvider(LocationSuggestionProvider::class.java, "yo.app.search")
        val cursor = checkNotNull(provider.query(Uri.parse("content://yo.app.search/search_suggest_query/Par"), null, null, null, null))

        cursor.moveToFirst()
        assertEquals("error", cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA)))
    }
}
