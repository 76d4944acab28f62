package yo.host.ui.landscape.card

import android.content.Intent
import android.os.Looper
import android.widget.EditText
import androidx.lifecycle.ViewModelProvider
import app.api.request.Commenter
import app.comments2.CommentsViewModel
import app.host3.Host
import app.landscape.ui.LandscapeViewItem
import calreno.CalreNoFragment
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import yo.app.R
import yo.lib.mp.model.LocalServerRule
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.NativeLandscapeIds

/**
 * A signed-in commenter types a comment in the card's editor bar and sends it; it heads the list.
 */
@RunWith(RobolectricTestRunner::class)
class CommentEditorTest {
    @get:Rule
    val local = LocalServerRule()

    @Test
    fun sentCommentHeadsTheList() {
        val looper = shadowOf(Looper.getMainLooper())
        waitFor { Host.isLoadFinished }
        RuntimeEnvironment.getApplication().contentResolver.acquireContentProviderClient("yo.app.com.squareup.picasso")
        YoModel.settings.setString("commenterToken", "token9")
        YoModel.settings.setString("commenter", Commenter("Tess").also { it.id = "c9" }.toJsonString())
        val item = LandscapeViewItem("native", NativeLandscapeIds.ID_LANDSCAPE_CLASSIC)
        item.showComments = true
        val intent = Intent(RuntimeEnvironment.getApplication(), CalreNoActivity::class.java)
            .putExtra("item", item.toJsonString())
            .putExtra("locationId", "#home")
            .putExtra("scrollToComments", false)
        val controller = Robolectric.buildActivity(CalreNoActivity::class.java, intent).setup()
        looper.idle()
        val fragment = controller.get().supportFragmentManager.fragments.first { it is CalreNoFragment }
        val viewModel = ViewModelProvider(fragment).get(CommentsViewModel::class.java)
        waitFor { viewModel.loaded.value == true }

        controller.get().findViewById<EditText>(R.id.comment_editor).setText("Nice view")
        controller.get().findViewById<android.view.View>(R.id.comment_send).performClick()
        waitFor { viewModel.comments.value.firstOrNull()?.text == "Nice view" }

        assertEquals("Tess", viewModel.comments.value.first().commenter.name)
        controller.pause().stop().destroy()
        YoModel.settings.remove("commenterToken")
        YoModel.settings.remove("commenter")
    }

    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }
}
