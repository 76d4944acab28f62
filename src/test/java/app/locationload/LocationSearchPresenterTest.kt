/*
 * Robolectric test of the Leanback row presenter LocationSearchPresenter. It creates a view holder
 * inside a bare FrameLayout and binds a ListRow whose HeaderItem carries the label text. It then
 * reads the label view and follows a click on the row view to the listener set on the row view
 * holder.
 */
package app.locationload

import android.widget.FrameLayout
import android.widget.TextView
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.BaseOnItemViewClickedListener
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import yo.app.R

/**
 * A search result row shows the location's name, and a click on it reaches the row's listener.
 */
@RunWith(RobolectricTestRunner::class)
class LocationSearchPresenterTest {
    @Test
    fun rowShowsTheNameAndReportsTheClick() {
        val presenter = LocationSearchPresenter()
        // onCreateViewHolder wraps the row view. getRowViewHolder unwraps it to reach the
        // RowPresenter.ViewHolder that holds the click listener.
        val holder = presenter.onCreateViewHolder(FrameLayout(RuntimeEnvironment.getApplication()))
        val row = ListRow(HeaderItem(1, "Lisbon, Portugal"), ArrayObjectAdapter())
        var clicked: Row? = null
        presenter.getRowViewHolder(holder).onItemViewClickedListener =
            BaseOnItemViewClickedListener<Any> { _: Presenter.ViewHolder?, _: Any?, _: RowPresenter.ViewHolder?, r: Any? -> clicked = r as Row }
        presenter.onBindViewHolder(holder, row)

        assertEquals("Lisbon, Portugal", holder.view.findViewById<TextView>(R.id.location_label).text.toString())
        // Clicking the row view itself, not an item inside the row, must deliver the very same
        // ListRow instance, which assertSame checks.
        presenter.getRowViewHolder(holder).view.performClick()
        assertSame(row, clicked)
    }
}
