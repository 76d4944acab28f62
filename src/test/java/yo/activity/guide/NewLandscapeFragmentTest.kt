/*
 * NewLandscapeFragment is hosted in a bare FragmentActivity under a plain Application, without the
 * main screen. The test waits for the categories list to become visible. It then replaces the view
 * model's categories with one built category of two landscapes, clicks the second item in that
 * row, and reads the selection from landscapeSelected.
 */
package yo.activity.guide

import android.os.Looper
import android.view.View
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import app.guide.NewLandscapesViewModel
import app.landscape.ui.CategoryViewItem
import app.landscape.ui.LandscapeViewItem
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import yo.app.R
import yo.lib.mp.model.LocalServerRule

/**
 * The new landscapes show as category rows once the showcase is loaded; a tap selects one.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class NewLandscapeFragmentTest {
    @get:Rule
    val local = LocalServerRule()

    /**
     * Runs the main looper until done holds or ten seconds of wall time pass. On a timeout it
     * returns quietly, and the assertion that follows fails.
     */
    private fun idleUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    @Test
    fun showsCategoriesAndSelectsALandscape() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val fragment = NewLandscapeFragment()
        // commitNow adds the fragment at once, so requireView works on the next line.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        val categories = fragment.requireView().findViewById<RecyclerView>(R.id.categories)
        idleUntil { categories.visibility == View.VISIBLE }

        // This is the same view model the fragment observes, since both are scoped to the
        // fragment.
        val viewModel = ViewModelProviders.of(fragment).get(NewLandscapesViewModel::class.java)
        var selected: LandscapeViewItem? = null
        viewModel.landscapeSelected.add { selected = it }
        val category = CategoryViewItem("1", "Group 1")
        category.items = mutableListOf(LandscapeViewItem("1", "101"), LandscapeViewItem("1", "102"))
        // Setting the value replaces whatever the showcase loaded, so the list shows exactly one
        // row.
        viewModel.categories.value = listOf(category)
        idleUntil { categories.childCount == 1 }
        val row = categories.getChildAt(0).findViewById<RecyclerView>(R.id.list)
        idleUntil { row.childCount == 2 }
        // Child 1 is the second item, the one built with landscape id "102".
        row.getChildAt(1).performClick()
        assertEquals("102", selected!!.landscapeId)
    }
}
