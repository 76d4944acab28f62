/*
 * Drives the main screen through MainScreenRun: each test waits until LocationSearchGuide is
 * current, taps the header's HeaderLocationButton and works in the location search that opens. One
 * test picks a place and waits until it is both stored as the fixed home and shown by the scene
 * model. The other types a query, waits for results, clears the text, and binds the recents row by
 * hand to inspect its bold spans. Both call finish in finally so a failed wait does not leave the
 * screen running.
 */
package app.main

import android.text.Spanned
import android.text.style.StyleSpan
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.guide2.LocationSearchGuide
import header.HeaderLocationButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import yo.activity.Es3Gles
import yo.activity.MainScreenRun
import yo.activity.MainScreenRun.Companion.idleUntil
import yo.activity.MainThreadGlSurface
import yo.app.R
import yo.lib.mp.model.LocalServerRule
import yo.lib.mp.model.YoModel
import yo.location.ui.mp.search.LocationSearchViewModel
import yo.location.ui.mp.search.view.LocationSearchView

/**
 * A first start with no home: the header's search is the initial home search, and the place
 * picked there becomes home.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MainThreadGlSurface::class, Es3Gles::class])
class InitialLocationSearchTest {
    @get:Rule
    val local = LocalServerRule()

    @Test
    fun thePlacePickedInTheHeadersFirstSearchBecomesHome() {
        val main = MainScreenRun()
        try {
            val win = main.fragment.win
            idleUntil { win.guideHost.currentGuide is LocationSearchGuide }
            // checkNotNull fails fast if the header has no regular view yet; the cast fails if it
            // is some other view.
            val header = checkNotNull(win.glView.screen.header.regularView) as HeaderLocationButton
            main.tap(header)
            main.pickInLocationSearch("London", "London")
            // Waits until both the stored home id and the scene's location name are set, not just
            // one of them, before the asserts run.
            idleUntil { YoModel.locationManager.getFixedHomeId() == "gn:2643743" && win.sceneModel.location.info?.name == "London" }
            assertEquals("gn:2643743", YoModel.locationManager.getFixedHomeId())
            assertEquals("London", win.sceneModel.location.info?.name)
            // the header reads the place's name, no longer the search prompt of a start with no home
            assertFalse(win.sceneModel.location.isStubLocation)
            // Picking the home also ends the location search guide.
            assertFalse(win.guideHost.currentGuide is LocationSearchGuide)
        } finally {
            main.finish()
        }
    }

    @Test
    fun theRecentsShowNoPartBoldOnceTheSearchTextIsCleared() {
        val main = MainScreenRun()
        try {
            val win = main.fragment.win
            idleUntil { win.guideHost.currentGuide is LocationSearchGuide }
            main.tap(checkNotNull(win.glView.screen.header.regularView) as HeaderLocationButton)
            val search = main.shownLocationSearch()
            val view = search.requireView().findViewById<LocationSearchView>(R.id.location_search_view)
            // The EditText is child 1 of the view's first child, a ViewGroup. These indexes follow
            // LocationSearchView's layout.
            val input = (view.getChildAt(0) as ViewGroup).getChildAt(1) as EditText
            val model = search.viewModel
            input.setText("Lon")
            // Waiting for the results state means the matches for "Lon" were shown before the text
            // is cleared.
            idleUntil { model.searchState.value == LocationSearchViewModel.SearchState.STATE_RESULTS }
            // the text cleared, the recents come back: London's row has no "Lon" in bold
            input.setText("")
            // The RecyclerView is child 3. Its row is created with view type 0 and bound by hand
            // rather than laid out.
            val list = view.getChildAt(3) as RecyclerView
            val row = list.adapter!!.createViewHolder(list, 0)
            // London's position is found by its label in model.items and used as the adapter
            // position.
            list.adapter!!.bindViewHolder(row, model.items.value.indexOfFirst { it.label.startsWith("London") })
            val label = (row.itemView as TextView).text as Spanned
            // No StyleSpan anywhere in the label means no part of it is bold.
            assertEquals(0, label.getSpans(0, label.length, StyleSpan::class.java).size)
        } finally {
            main.finish()
        }
    }
}
