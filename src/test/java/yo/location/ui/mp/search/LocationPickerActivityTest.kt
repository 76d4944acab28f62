/*
 * Drives the location picker screen through Robolectric. The tests cover typed searches, picks of
 * found and recent places, the recents' order, removal, undo and menu, back handling, and layout
 * across screen turns. Views are found by child position inside LocationSearchView: child 0 is the
 * search bar, with its back button at 0 and text field at 1; children 1 and 2 are the location row
 * and the state line; child 3 is the list. A change to that layout breaks these lookups. List rows
 * are made by creating and binding view holders by hand. Searches, loads and database writes are
 * awaited by loops that idle the main looper and sleep 5 ms until a condition holds or a deadline
 * passes.
 */
package yo.location.ui.mp.search

import android.app.Activity
import android.content.res.Configuration
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import time.TimeUtils
import yo.app.R
import yo.lib.mp.model.LocalServerRule
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.database.MpOptionsDatabaseAccess
import yo.lib.mp.model.location.LocationInfoCache
import yo.lib.mp.model.location.LocationInfoLoadTask
import yo.lib.mp.model.location.LocationInfoRequest
import yo.lib.mp.model.weather.WeatherManager
import yo.lib.mp.model.weather.cache.WeatherCacheRecord
import yo.location.ui.mp.search.view.LocationSearchView

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class LocationPickerActivityTest {
    @get:Rule
    val local = LocalServerRule()

    @Test
    fun typedTextListsTheFoundPlaceAndATapPicksIt() {
        YoModel.locationManager.start()
        val activity = Robolectric.buildActivity(LocationPickerActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val search = activity.findViewById<LocationSearchView>(R.id.location_search_view)
        ((search.getChildAt(0) as ViewGroup).getChildAt(1) as EditText).setText("Toron")
        // The search state is read from the fragment's view model, since the answer to the search
        // arrives asynchronously.
        val model = (activity.currentFragment as LocationSearchFragment).viewModel
        val deadline = System.currentTimeMillis() + 10_000
        while (model.searchState.value != LocationSearchViewModel.SearchState.STATE_RESULTS && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }

        val list = search.getChildAt(3) as RecyclerView
        // Row 0 is created with view type 0 and bound by hand, which gives the first found place
        // without a layout pass.
        val row = list.adapter!!.createViewHolder(list, 0)
        list.adapter!!.bindViewHolder(row, 0)
        assertEquals("Toronto, Ontario, Canada", (row.itemView as TextView).text.toString())
        row.itemView.performClick()
        // A tap ends the picker with RESULT_OK and the id under locationId, and it also adds the
        // place to the recents.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals("gn:6167865", shadowOf(activity).resultIntent.getStringExtra("locationId"))
        assertTrue(YoModel.locationManager.hasRecent("gn:6167865"))
        assertTrue(activity.isFinishing)
        // The pick loads the place's info for the recents; it ends here, not on the main looper
        // while the next test's application is made.
        val loaded = System.currentTimeMillis() + 10_000
        while (LocationInfoCache.getOrNull("gn:6167865") == null && System.currentTimeMillis() < loaded) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    @Test
    fun aPickedPlaceIsListedByItsNameWhenThePickerOpensAgain() {
        YoModel.locationManager.start()
        val activity = Robolectric.buildActivity(LocationPickerActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val model = (activity.currentFragment as LocationSearchFragment).viewModel
        // The place is picked through the view model directly, without typing a search.
        model.selectItem(LocationSearchItem("gn:3169070"))
        val deadline = System.currentTimeMillis() + 10_000
        // The loop waits until the pick's info load has filled the cache, because the row's label
        // comes from that info.
        while (LocationInfoCache.getOrNull("gn:3169070") == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        // The second picker is built without idling, so the label must already be there when its
        // list is first built.
        val again = Robolectric.buildActivity(LocationPickerActivity::class.java).setup().get()
        val row = (again.currentFragment as LocationSearchFragment).viewModel.items.value.first { it.locationId == "gn:3169070" }
        assertEquals("Rome", row.label)
    }

    @Test
    fun recentPlacesShowTheirCurrentTemperature() {
        YoModel.locationManager.start()
        // The recents are cleared so that exactly the two places added below are listed, each with
        // its info loaded first.
        YoModel.locationManager.clearRecents()
        for (id in listOf("gn:2643743", "gn:2988507")) {
            local.run(LocationInfoLoadTask(LocationInfoRequest(id).also { it.clientItem = "test" }))
            YoModel.locationManager.addRecentAndPurgeOld(id)
        }
        val activity = Robolectric.buildActivity(LocationPickerActivity::class.java).setup().get()
        val list = activity.findViewById<LocationSearchView>(R.id.location_search_view).getChildAt(3) as RecyclerView
        val rows = {
            (0 until list.adapter!!.itemCount).map { i ->
                val row = list.adapter!!.createViewHolder(list, 0)
                list.adapter!!.bindViewHolder(row, i)
                (row.itemView as TextView).text.toString()
            }
        }
        val deadline = System.currentTimeMillis() + 10_000
        // A row such as "London  -3°" matches: any text, two spaces, an optional minus, digits and
        // a degree sign. The loop waits until every row shows a temperature.
        while (!rows().all { it.matches(Regex(".+  -?\\d+°")) } && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }

        assertEquals(2, rows().size)
        // The rows are passed as the message, so a failure shows what was listed.
        assertTrue(rows().toString(), rows().all { it.matches(Regex("(London|Paris).*  -?\\d+°")) })
    }

    @Test
    fun aPlaceWhoseWeatherFailedToReloadIsLoadedWhenThePickerOpensAgain() {
        WeatherManager.cache.purge(-1)
        YoModel.locationManager.start()
        local.run(LocationInfoLoadTask(LocationInfoRequest("gn:2643743").also { it.clientItem = "test" }))
        YoModel.locationManager.addRecentAndPurgeOld("gn:2643743")
        // This request is the key used to read London's cached weather record at each stage.
        val request = YoModel.locationManager.createWeatherRequest("gn:2643743", "current")
        // Each opening builds the picker, waits until the record meets the condition, then
        // destroys the picker, so the next opening starts fresh.
        fun openPickerUntil(done: (WeatherCacheRecord?) -> Boolean) {
            val picker = Robolectric.buildActivity(LocationPickerActivity::class.java).setup()
            val deadline = System.currentTimeMillis() + 10_000
            while (!done(WeatherManager.cache.getRecord(request, true)) && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(5)
            }
            picker.pause().stop().destroy()
        }
        try {
            openPickerUntil { it?.isWeatherLoaded == true }
            // London's weather outdated, its reload answered with HTTP 500
            TimeUtils.setCurrentTime(TimeUtils.now() + 16 * 60_000L)
            // Answers on the weather path now fail, so the second opening must leave an error on
            // the record.
            local.server.failingPaths.add("/weather")
            openPickerUntil { it?.error != null }
            local.server.failingPaths.clear()
            // With the server working again and the clock a minute later, the third opening must
            // load the weather and clear the error.
            TimeUtils.setCurrentTime(TimeUtils.now() + 60_000L)
            openPickerUntil { it?.error == null }
        } finally {
            // The clock is set back in finally, even when an opening times out.
            TimeUtils.setCurrentTime(0L)
        }
        assertNull(WeatherManager.cache.getRecord(request, true)!!.error)
    }

    @Test
    fun thePickerOpensWithNoBlankRowsAboveItsPlaces() {
        val activity = Robolectric.buildActivity(LocationPickerActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val search = activity.findViewById<LocationSearchView>(R.id.location_search_view)
        // with the location off and nothing searched, neither the location row nor the state line shows
        assertEquals(listOf(View.GONE, View.GONE), listOf(search.getChildAt(1).visibility, search.getChildAt(2).visibility))
    }

    @Test
    fun backClearsTheSearchTextFirstThenCloses() {
        val activity = Robolectric.buildActivity(LocationPickerActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val search = activity.findViewById<LocationSearchView>(R.id.location_search_view)
        val input = (search.getChildAt(0) as ViewGroup).getChildAt(1) as EditText
        input.setText("Par")
        // The first back only clears "Par" and keeps the picker open; the second back closes it.
        activity.onBackPressed()
        assertEquals("", input.text.toString())
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun textTypedInTheSearchStaysAfterATurnOfTheScreen() {
        val controller = Robolectric.buildActivity(LocationPickerActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idle()
        // The field is looked up anew on each call, because the configuration change may rebuild
        // the views.
        fun input() = (controller.get().findViewById<LocationSearchView>(R.id.location_search_view).getChildAt(0) as ViewGroup).getChildAt(1) as EditText
        input().setText("Toron")
        // Orientation is set to landscape and the width and height in dp are swapped, as a real
        // turn would do.
        val turned = Configuration(controller.get().resources.configuration)
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE
        turned.screenWidthDp = controller.get().resources.configuration.screenHeightDp
        turned.screenHeightDp = controller.get().resources.configuration.screenWidthDp
        controller.configurationChange(turned)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Toron", input().text.toString())
    }

    @Test
    fun theSearchSpansThePickerAgainWhenItsWindowIsUprightAgain() {
        val controller = Robolectric.buildActivity(LocationPickerActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idle()
        val upright = Configuration(controller.get().resources.configuration)
        // the picker's window made wider than high, then upright again
        controller.configurationChange(Configuration(upright).apply { orientation = Configuration.ORIENTATION_LANDSCAPE; screenWidthDp = upright.screenHeightDp; screenHeightDp = upright.screenWidthDp })
        controller.configurationChange(upright)
        shadowOf(Looper.getMainLooper()).idle()
        // After returning upright, the search view must be as wide as its parent again.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, controller.get().findViewById<LocationSearchView>(R.id.location_search_view).layoutParams.width)
    }

    @Test
    fun theSearchBarsBackButtonWithNoTextClosesThePicker() {
        val activity = Robolectric.buildActivity(LocationPickerActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val bar = activity.findViewById<LocationSearchView>(R.id.location_search_view).getChildAt(0) as ViewGroup
        (bar.getChildAt(1) as EditText).setText("Par")
        // With text present, the bar's back button only clears it; with no text, it closes the
        // picker with RESULT_CANCELED.
        bar.getChildAt(0).performClick()
        assertFalse(activity.isFinishing)
        bar.getChildAt(0).performClick()
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
    }

    @Test
    fun aPlaceDraggedDownTheListStaysThereWhenThePlacesOpenAgain() {
        YoModel.locationManager.start()
        val first = Robolectric.buildActivity(LocationPickerActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idle()
        val model = (first.get().currentFragment as LocationSearchFragment).viewModel
        val before = model.items.value.map { it.locationId }
        // Swapping the first two rows of, for example, [a, b, c] gives [b, a, c]. The picker is
        // destroyed and idled so the new order is stored before the picker is reopened.
        model.swapItems(0, 1)
        first.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idle()
        val again = Robolectric.buildActivity(LocationPickerActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val after = (again.currentFragment as LocationSearchFragment).viewModel.items.value.map { it.locationId }
        // This expects the stored recents to hold at least two places from earlier state.
        assertEquals(listOf(before[1], before[0]) + before.drop(2), after)
    }

    @Test
    fun aRemovedPlaceTakenBackByUndoStaysInItsRow() {
        YoModel.locationManager.start()
        val first = Robolectric.buildActivity(LocationPickerActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idle()
        val model = (first.get().currentFragment as LocationSearchFragment).viewModel
        val before = model.items.value.map { it.locationId }
        // Row 2 is kept before the swipe removes it, then restored at the same index, as undo
        // would do.
        val removed = model.items.value[2]
        model.onItemSwiped(2)
        model.restoreItem(2, removed)
        first.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idle()
        val again = Robolectric.buildActivity(LocationPickerActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(before, (again.currentFragment as LocationSearchFragment).viewModel.items.value.map { it.locationId })
    }

    @Test
    fun aPlaceMovedToTheTopIsStoredFirst() {
        YoModel.locationManager.start()
        val activity = Robolectric.buildActivity(LocationPickerActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val model = (activity.currentFragment as LocationSearchFragment).viewModel
        val moved = model.items.value[3]
        // The row at index 3 is chosen, using menu choice 1.
        model.onMenuItemSelected(1, moved)
        // The stored "location" map's JSON is cut after "recentLocations", and the first id
        // pattern found there is taken as the first stored recent.
        fun storedFirst() = MpOptionsDatabaseAccess.INSTANCE.db.jsonMapQueries.getJsonMap("location").executeAsOneOrNull()
            ?.json?.substringAfter("recentLocations")?.let { Regex("gn:\\d+").find(it)?.value }
        val deadline = System.currentTimeMillis() + 5_000
        while (storedFirst() != moved.locationId && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        assertEquals(moved.locationId, storedFirst())
    }

    /** A long press on a found place, which has no menu, leaves nothing for the next menu's Properties to open. */
    @Test
    fun propertiesChosenOnARecentAfterALongPressOnAFoundPlaceOpenTheRecentOnly() {
        YoModel.locationManager.start()
        val activity = Robolectric.buildActivity(LocationPickerActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val search = activity.findViewById<LocationSearchView>(R.id.location_search_view)
        val model = (activity.currentFragment as LocationSearchFragment).viewModel
        val list = search.getChildAt(3) as RecyclerView
        fun longPress(index: Int) = list.adapter!!.createViewHolder(list, 0).also { list.adapter!!.bindViewHolder(it, index) }.itemView.performLongClick()
        ((search.getChildAt(0) as ViewGroup).getChildAt(1) as EditText).setText("Toron")
        val deadline = System.currentTimeMillis() + 10_000
        while (model.searchState.value != LocationSearchViewModel.SearchState.STATE_RESULTS && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        // Row 0 is the found place, whose long press opens no menu. Back then clears the search,
        // and the list shows the recents.
        longPress(0)
        activity.onBackPressed()
        // Index 1 is read after the search is cleared, so it names a recent place.
        val recent = model.items.value[1].locationId
        longPress(1)
        // the menu's third row, Properties
        (shadowOf(activity.application).latestPopupWindow.contentView as ListView).performItemClick(null, 2, 2)

        // nextStartedActivity consumes each started activity in turn, so a null on the second call
        // proves that only the recent's properties opened.
        assertEquals(recent, shadowOf(activity).nextStartedActivity.getStringExtra("extra_location_id"))
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
