/*
 * Exercises TvLandscapeOrganizerActivity under Robolectric: picking a landscape through the view
 * model or through a card's result, the extras that decide which buttons appear, and the marking
 * of the current landscape in the picker. Each test first waits for the host's load to finish,
 * builds the activity with setup() and polls the view tree with the local idleUntil, because the
 * lists fill over several looper passes. The last two tests go through the real opener activities,
 * a place's properties and the wallpaper settings. They then build the organizer from the intent
 * the opener started, in isRandomMarked.
 */
package yo.tv.landscapes

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.preference.Preference
import androidx.recyclerview.widget.RecyclerView
import app.host3.Host
import app.jalvetix.LandscapeViewModelFactory
import app.landscape.ui.LandscapeOrganizerViewModel
import app.landscape.ui.LandscapeViewItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import platform.IntentFactory
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import yo.app.R
import yo.lib.mp.model.LocalServerRule
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.NativeLandscapeIds
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfoCache
import yo.lib.mp.model.location.LocationInfoLoadTask
import yo.lib.mp.model.location.LocationInfoRequest
import yo.location.ui.mp.properties.LocationPropertiesActivity
import yo.wallpaper.WallpaperSettingsActivity

/**
 * The TV organizer shows the organizer fragment; a landscape chosen in it ends the activity with
 * the landscape in the result extras. Opened to choose a landscape, as the TV screen opens it, its
 * lists offer no restoring.
 */
@RunWith(RobolectricTestRunner::class)
class TvLandscapeOrganizerActivityTest {
    @get:Rule
    val local = LocalServerRule()

    /**
     * Runs main-looper tasks and sleeps 5 ms per pass until done returns true or 20 seconds of
     * wall time pass. On timeout it returns without failing, so the assertion after it reports the
     * failure; a condition already true returns at once.
     */
    private fun idleUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    @Test
    fun chosenLandscapeEndsTheActivityWithIt() {
        idleUntil { Host.isLoadFinished }
        val activity = Robolectric.buildActivity(TvLandscapeOrganizerActivity::class.java).setup().get()
        idleUntil { activity.supportFragmentManager.findFragmentById(R.id.fragment_container) != null }

        val viewModel = ViewModelProvider(activity, LandscapeViewModelFactory.instance).get(LandscapeOrganizerViewModel::class.java)
        // A native item with the classic id stands for the user's choice; the assertions follow
        // without idling, so the activity must finish with the landscape in selectedLandscapeId
        // right away.
        viewModel.onCalreNoSelected(LandscapeViewItem("native", NativeLandscapeIds.ID_LANDSCAPE_CLASSIC))

        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(NativeLandscapeIds.ID_LANDSCAPE_CLASSIC, shadowOf(activity).resultIntent.getStringExtra("selectedLandscapeId"))
    }

    @Test
    fun aLandscapeOpenedFromItsCardEndsTheActivityWithIt() {
        idleUntil { Host.isLoadFinished }
        val activity = Robolectric.buildActivity(TvLandscapeOrganizerActivity::class.java).setup().get()
        var list: RecyclerView? = null
        // The list is the first category row's list; the assignment inside the lambda keeps it for
        // use after the wait.
        idleUntil { list = activity.findViewById<RecyclerView>(R.id.categories)?.getChildAt(0)?.findViewById(R.id.list); list?.getChildAt(0) != null }
        list!!.getChildAt(0).performClick()
        // A click on a cell starts the card activity for result; its intent carries the item as
        // JSON in the item extra.
        val card = shadowOf(activity).nextStartedActivityForResult.intent

        // the card's Open: its arguments back with result code 10
        shadowOf(activity).receiveResult(card, 10, Intent().putExtras(card))

        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // The item is decoded from the card's JSON, so the expected id is whichever landscape the
        // first cell held.
        val item = LandscapeViewItem.fromJsonString(card.getStringExtra("item")!!)
        assertEquals(item.landscapeId, shadowOf(activity).resultIntent.getStringExtra("selectedLandscapeId"))
    }

    @Test
    fun theOrganizerToChooseALandscapeOffersNoRestore() {
        idleUntil { Host.isLoadFinished }
        // the extras of TvFragment.openTvLandscapeOrganizer
        val intent = Intent(RuntimeEnvironment.getApplication(), TvLandscapeOrganizerActivity::class.java)
            .putExtra("openEnabled", false)
            .putExtra("extra_open_camera_enabled", false)
            .putExtra("extra_landscape_selection_mode", true)
        // Built with the same extras the TV screen passes: open and camera off, selection mode on.
        val activity = Robolectric.buildActivity(TvLandscapeOrganizerActivity::class.java, intent).setup().get()
        var mine: View? = null
        // The row is found by its title text, so the lookup depends on the English label.
        idleUntil {
            val categories = activity.findViewById<RecyclerView>(R.id.categories)
            mine = categories?.let { c -> (0 until c.childCount).map { c.getChildAt(it) } }
                ?.firstOrNull { it.findViewById<TextView>(R.id.title).text == "My landscapes" }
            mine != null
        }
        // isShown is false when the button or any of its parents is not visible.
        assertFalse(checkNotNull(mine).findViewById<View>(R.id.restore_button).isShown)
    }

    @Test
    fun thePickerOfAPlacesLandscapeMarksThatLandscape() {
        idleUntil { Host.isLoadFinished }
        // a place's Properties opens the picker with the place's landscape (LocationPropertiesFragment)
        val intent = IntentFactory.createLandscapePickerIntent(NativeLandscapeIds.ID_LANDSCAPE_OCEAN)
        val activity = Robolectric.buildActivity(TvLandscapeOrganizerActivity::class.java, intent).setup().get()
        var list: RecyclerView? = null
        // Waits until at least three cells of the first row are laid out.
        idleUntil { list = activity.findViewById<RecyclerView>(R.id.categories)?.getChildAt(0)?.findViewById(R.id.list); list?.getChildAt(2) != null }
        val cells = (0 until list!!.childCount).map { list!!.getChildAt(it) }
        // Activated marks the selected cell; exactly one index is expected.
        val marked = cells.indices.filter { cells[it].isActivated }
        // the built-in row lists the built-in landscapes known
        val ocean = NativeLandscapeIds.IDS.filter { LandscapeInfoCollection.getOrNull(it) != null }.indexOf(NativeLandscapeIds.ID_LANDSCAPE_OCEAN)
        assertEquals(listOf(ocean), marked)
    }

    /**
     * Oslo follows the random landscape; the picker its Properties open marks the random one.
     */
    @Test
    fun thePickerOfAPlaceOnTheRandomLandscapeMarksIt() {
        idleUntil { Host.isLoadFinished }
        val id = "gn:3143244"
        // The place's info is loaded through the local server first, so the cache has an entry to
        // change.
        local.run(LocationInfoLoadTask(LocationInfoRequest(id).also { it.clientItem = "test" }))
        // "#random" in the cached info sets the place to follow the random landscape.
        LocationInfoCache.get(id).landscapeId = "#random"
        val properties = Robolectric.buildActivity(LocationPropertiesActivity::class.java, Intent().putExtra("extra_location_id", id)).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        properties.findViewById<View>(R.id.landscape_button).performClick()

        assertTrue(isRandomMarked(shadowOf(properties).nextStartedActivityForResult.intent))
    }

    /**
     * The home follows the random landscape; the picker the wallpaper's settings open marks the
     * random one.
     */
    @Test
    fun theWallpapersPickerMarksTheRandomLandscapeTheHomeFollows() {
        idleUntil { Host.isLoadFinished }
        val id = "gn:3143244"
        local.run(LocationInfoLoadTask(LocationInfoRequest(id).also { it.clientItem = "test" }))
        // The place becomes the fixed home, and apply commits the change to the location manager.
        YoModel.locationManager.setFixedHomeId(id)
        YoModel.locationManager.apply()
        LocationInfoCache.get(id).landscapeId = "#random"
        val settings = Robolectric.buildActivity(WallpaperSettingsActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        // The settings fragment is looked up in android.R.id.content.
        val fragment = settings.supportFragmentManager.findFragmentById(android.R.id.content) as WallpaperSettingsActivity.SettingsFragment
        // checkNotNull throws if no preference with the key landscape exists.
        checkNotNull(fragment.findPreference<Preference>("landscape")).performClick()

        assertTrue(isRandomMarked(shadowOf(settings).nextStartedActivityForResult.intent))
    }

    /**
     * Builds the organizer from the started picker intent and reports whether the first cell of
     * the row titled Random landscape is activated.
     */
    private fun isRandomMarked(intent: Intent): Boolean {
        val activity = Robolectric.buildActivity(TvLandscapeOrganizerActivity::class.java, intent).setup().get()
        var random: View? = null
        idleUntil {
            val categories = activity.findViewById<RecyclerView>(R.id.categories)
            random = categories?.let { c -> (0 until c.childCount).map { c.getChildAt(it) } }
                ?.firstOrNull { it.findViewById<TextView>(R.id.title).text == "Random landscape" }
                ?.findViewById<RecyclerView>(R.id.list)?.getChildAt(0)
            random != null
        }
        return checkNotNull(random).isActivated
    }
}
