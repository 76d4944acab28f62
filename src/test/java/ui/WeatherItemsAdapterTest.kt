/*
 * Checks how WeatherItemsAdapter binds two weather types, clear and rain, with rain selected. The
 * selected row's WeatherTypeView must show the item's description in white text with an activated
 * selector. The plain row's selector must not be activated. A click on the selected row must hand
 * that item to itemClickListener. The holders are created against a bare FrameLayout parent and
 * bound by hand, so no RecyclerView is involved.
 */
package ui

import android.app.Application
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import yo.app.R
import yo.weather.ui.mp.view.WeatherTypeView

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class WeatherItemsAdapterTest {
    @Test
    fun selectedWeatherTypeIsShownHighlightedAndClicksReachTheListener() {
        val items = listOf(WeatherTypeItem("clear"), WeatherTypeItem("rain"))
        // Icons are set on every item before any bind.
        items.forEach { it.updateIconResId(true) }
        items[1].selected = true
        var clicked: WeatherTypeItem? = null
        val adapter = WeatherItemsAdapter(items)
        adapter.itemClickListener = { clicked = it }
        val parent = FrameLayout(RuntimeEnvironment.getApplication())

        // Both holders are created with view type 0, so only the bound position and the selected
        // flag differ.
        val plain = adapter.onCreateViewHolder(parent, 0)
        adapter.onBindViewHolder(plain, 0)
        val selected = adapter.onCreateViewHolder(parent, 0)
        adapter.onBindViewHolder(selected, 1)

        val selectedView = (selected.itemView as ViewGroup).getChildAt(0) as WeatherTypeView
        assertEquals(items[1].description, selectedView.text)
        assertEquals(Color.WHITE, selectedView.findViewById<TextView>(R.id.text).currentTextColor)
        assertTrue(selectedView.findViewById<View>(R.id.selector).isActivated)
        val plainView = (plain.itemView as ViewGroup).getChildAt(0) as WeatherTypeView
        assertTrue(!plainView.findViewById<View>(R.id.selector).isActivated)

        // The click goes to the holder's root item view, which the adapter is expected to forward
        // with the bound item.
        selected.itemView.performClick()
        assertEquals(items[1], clicked)
    }
}
