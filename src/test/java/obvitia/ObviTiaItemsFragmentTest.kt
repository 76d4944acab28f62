/*
 * Shows ObviTiaItemsFragment in an AppCompatActivity, with a one-item category passed as JSON in
 * its arguments. It checks the toolbar title, the title text of the first list cell and the
 * activity that a tap on that cell starts. The item's JSON travels in the started intent's item
 * extra and is expected to parse back equal to the original item.
 */
package obvitia

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import app.landscape.ui.CategoryViewItem
import app.landscape.ui.LandscapeViewItem
import bundleutil.BundleWriter
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import yo.app.R
import yo.host.ui.landscape.card.CalreNoActivity
import yo.lib.mp.model.LocalServerRule

/**
 * A category's screen lists its landscapes under the category's title; tapping one opens its
 * landscape card.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ObviTiaItemsFragmentTest {
    @get:Rule
    val local = LocalServerRule()

    @Test
    fun listsTheCategoryAndATapOpensTheCard() {
        RuntimeEnvironment.getApplication().contentResolver.acquireContentProviderClient("yo.app.com.squareup.picasso")
        val category = CategoryViewItem("13", "Popular")
        val item = LandscapeViewItem("13", "http://landscape.example/l/1")
        // showTitle is set and the title is given, and the test later expects this text in the
        // cell's title view.
        item.showTitle = true
        item.title = "Lake"
        category.items.add(item)
        val fragment = ObviTiaItemsFragment()
        // The arguments use the keys locationId, isGeoLocation and categoryItem. The category goes
        // in as its JSON form, with the item inside it.
        fragment.arguments = BundleWriter.fromMap(mapOf("locationId" to "#home", "isGeoLocation" to false, "categoryItem" to category.toJson()))
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        // Idles the looper so that work posted while the fragment starts runs before its views are
        // read.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals("Popular", fragment.requireView().findViewById<Toolbar>(R.id.toolbar).title.toString())
        val list = fragment.requireView().findViewById<RecyclerView>(R.id.list)
        // RecyclerView creates no view holders until it is measured and laid out. Exact 1080 by
        // 1920 specs give it room for the cell at position 0, which would otherwise be null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        val cell = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("Lake", cell.findViewById<TextView>(R.id.title).text.toString())

        cell.performClick()
        // Robolectric records started activities instead of launching them, and
        // nextStartedActivity takes the intent from that record.
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(CalreNoActivity::class.java.name, started.component!!.className)
        // Compares by equality, so LandscapeViewItem's equals decides whether the round-tripped
        // item matches.
        assertEquals(item, LandscapeViewItem.fromJsonString(started.getStringExtra("item")!!))
    }
}
