/*
 * Checks that FooterViewAdapter, alone in a RecyclerView, replaces an earlier error text: it shows
 * error "First", then progress, then error "Second", and reads failure_text from the list's only
 * child.
 */
package app.serverinfo

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import state.LoadState
import yo.app.R

/**
 * The comments' footer shows the error of the last load.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class FooterViewAdapterTest {
    @Test
    fun aSecondErrorShowsItsOwnMessage() {
        val list = RecyclerView(RuntimeEnvironment.getApplication())
        list.layoutManager = LinearLayoutManager(list.context)
        val adapter = FooterViewAdapter()
        list.adapter = adapter
        // show sets the message before the state, then measures and lays out the list at 1080 by
        // 1920, because a RecyclerView binds and adds its rows only during layout.
        fun show(state: LoadState, message: String?) {
            adapter.setErrorMessage(message)
            adapter.setState(state)
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 1080, 1920)
        }
        show(LoadState.ERROR, "First")
        // Progress with a null message comes between the two errors, so "Second" follows a
        // different state, not another error directly.
        show(LoadState.PROGRESS, null)
        show(LoadState.ERROR, "Second")
        assertEquals("Second", list.getChildAt(0).findViewById<TextView>(R.id.failure_text).text.toString())
    }
}
