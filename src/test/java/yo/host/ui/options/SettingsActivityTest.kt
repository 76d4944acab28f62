package yo.host.ui.options

import android.os.Looper
import androidx.preference.Preference
import app.host3.Host
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import yo.lib.mp.model.LocalServerRule
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.Options

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SettingsActivityTest {
    @get:Rule
    val local = LocalServerRule()

    @Test
    fun theAdvancedRowOpensTheAdvancedSettings() {
        YoModel.options = Options()
        local.run(checkNotNull(YoModel.options.loadTask))
        if (!Host.isLoadFinished) Host.onLoadFinished()
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val fragment = activity.supportFragmentManager.findFragmentById(android.R.id.content) as SettingsActivity.SettingsFragment
        val advanced = checkNotNull(fragment.findPreference<Preference>("advanced"))
        assertEquals("Advanced", advanced.title.toString())

        advanced.performClick()

        assertEquals(AdvancedActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
