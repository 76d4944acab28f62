/*
 * Opens the main settings screen with freshly loaded options and a finished host load, then checks
 * its rows. The advanced row must start the advanced settings activity, and every visible leaf row
 * must have a title. Holding the volume slider must start a looping preview on the shadowed sound
 * pool. The open helper holds the shared setup and keeps the activity controller, so the After
 * method can take the activity down after each test.
 */
package yo.host.ui.options

import android.os.Looper
import android.view.View
import android.widget.SeekBar
import androidx.preference.Preference
import androidx.preference.PreferenceGroup
import app.host3.Host
import app.sound.AssetSoundPool
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import yo.app.R
import yo.lib.mp.model.LocalServerRule
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.Options

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SettingsActivityTest {
    @get:Rule
    val local = LocalServerRule()

    /**
     * Set by open and used by close. It is null when a test never opened the screen, and close's
     * safe calls then do nothing.
     */
    private var controller: ActivityController<SettingsActivity>? = null

    @Test
    fun theAdvancedRowOpensTheAdvancedSettings() {
        val fragment = open()
        val activity = fragment.requireActivity()
        val advanced = checkNotNull(fragment.findPreference<Preference>("advanced"))
        assertEquals("Advanced", advanced.title.toString())

        advanced.performClick()

        // Robolectric records the started intent instead of launching it; its component must name
        // the advanced activity.
        assertEquals(AdvancedActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    /**
     * The rows take their titles from the screen's model, the volume slider included.
     */
    @Test
    fun everyShownRowHasATitle() {
        val fragment = open()
        // rows flattens the groups, so only leaf rows are checked, not categories. Rows that are
        // not visible are skipped.
        val untitled = rows(fragment.preferenceScreen).filter { it.isVisible && it.title.isNullOrEmpty() }

        // Comparing key lists instead of a count makes a failure name the untitled rows.
        assertEquals(emptyList<String>(), untitled.map { it.key })
        assertEquals("Sound", fragment.findPreference<Preference>("sound")!!.title.toString())
    }

    /**
     * The volume slider's rain preview plays on, looping, while the slider is held.
     */
    @Test
    @Config(shadows = [AssetSoundPool::class])
    fun theVolumePreviewLoopsWhileTheSliderIsHeld() {
        val fragment = open()
        // Measuring and laying out the list at a fixed 1080 by 1920 makes the RecyclerView bind
        // its rows. Without this, the slider view would not exist and findViewById would return
        // null.
        fragment.listView.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        fragment.listView.layout(0, 0, 1080, 1920)
        val slider = fragment.listView.findViewById<SeekBar>(R.id.seekBar)

        // The shadow exposes the slider's change listener, so the start-tracking callback is
        // called directly, as a touch would call it.
        shadowOf(slider).onSeekBarChangeListener.onStartTrackingTouch(slider)
        shadowOf(Looper.getMainLooper()).idle()
        // AssetSoundPool.last is the most recently made shadowed pool. Reporting the path loaded
        // successfully lets code waiting on the load go on, and the next idle runs what it posts.
        checkNotNull(AssetSoundPool.last).notifyPathLoaded("OggS", true)
        shadowOf(Looper.getMainLooper()).idle()

        // In SoundPool's play convention, a loop value of -1 repeats without end.
        assertEquals(-1, checkNotNull(AssetSoundPool.last).getPathPlaybacks("OggS").last().loop)
    }

    @After
    fun close() {
        // Safe calls make this a no-op when no screen was opened.
        controller?.pause()?.stop()?.destroy()
    }

    private fun open(): SettingsActivity.SettingsFragment {
        YoModel.options = Options()
        // The rule runs the options load to completion before the screen is built.
        local.run(checkNotNull(YoModel.options.loadTask))
        if (!Host.isLoadFinished) Host.onLoadFinished()
        // As the model's load does for the free edition: the subscription row reads it.
        YoModel.licenseManager.billingModel = YoModel.billingModel
        // also stores the controller before get, so close can tear the activity down even when a
        // later step fails.
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().also { controller = it }.get()
        shadowOf(Looper.getMainLooper()).idle()
        return activity.supportFragmentManager.findFragmentById(android.R.id.content) as SettingsActivity.SettingsFragment
    }

    /**
     * Walks nested groups depth-first in preference order and returns only preferences that are
     * not groups. An empty group adds nothing.
     */
    private fun rows(group: PreferenceGroup): List<Preference> =
        (0 until group.preferenceCount).map { group.getPreference(it) }.flatMap { if (it is PreferenceGroup) rows(it) else listOf(it) }
}
