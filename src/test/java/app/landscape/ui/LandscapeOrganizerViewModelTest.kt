/*
 * Tests how LandscapeOrganizerViewModel turns user choices into a LandscapeOrganizerResult and
 * when new params need a fresh organizer. Params come from a Bundle2 through fromBundle and are
 * applied with updateOrganizerParams. Results are captured by a callback set with setOnResult
 * before the triggering call.
 */
package app.landscape.ui

import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelProvider
import org.robolectric.RuntimeEnvironment
import app.jalvetix.LandscapeViewModelFactory
import common.Bundle2
import core.AppHolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import yo.lib.mp.model.ui.LandscapeOrganizerResult

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class LandscapeOrganizerViewModelTest {

    /**
     * A new ViewModelStore on each call gives every test its own view model instance from the
     * shared factory.
     */
    private fun createViewModel(): LandscapeOrganizerViewModel {
        AppHolder.attach(RuntimeEnvironment.getApplication())
        return ViewModelProvider(ViewModelStore(), LandscapeViewModelFactory.instance)
            .get(LandscapeOrganizerViewModel::class.java)
    }

    @Test
    fun pickingALandscapeClosesWithIt() {
        val vm = createViewModel()
        val data = Bundle2()
        data.putString("selectedLandscapeId", "com.yowindow.village")
        vm.updateOrganizerParams(LandscapeOrganizerViewModel.fromBundle(data))
        var result: LandscapeOrganizerResult? = null
        vm.setOnResult { result = it }

        val item = LandscapeViewItem("new", "com.yowindow.ocean")
        item.title = "Ocean"
        // Picking a landscape closes the organizer with result code 0. The result carries the
        // picked item's ID and title, not the previously selected "com.yowindow.village".
        vm.onCalreNoSelected(item)

        assertEquals("com.yowindow.ocean", result!!.selectedLandscapeId)
        assertEquals("Ocean", result!!.landscapeName)
        assertEquals(0, result!!.resultCode)
    }

    @Test
    fun onlyAChangeOfModeNeedsANewOrganizer() {
        val vm = createViewModel()
        val scroll = Bundle2()
        scroll.putString("extra_scroll_to_landscape", "com.yowindow.ocean")
        // A scroll target alone keeps the current organizer, while enabling the camera changes the
        // mode and needs a reload.
        assertFalse(vm.needsReload(LandscapeOrganizerViewModel.fromBundle(scroll)))
        val photo = Bundle2()
        photo.putBoolean("extra_open_camera_enabled", true)
        assertTrue(vm.needsReload(LandscapeOrganizerViewModel.fromBundle(photo)))
    }

    @Test
    fun deletingTheSelectedLandscapeMarksTheResultModifiedAndInvalidated() {
        val vm = createViewModel()
        val data = Bundle2()
        data.putString("selectedLandscapeId", "com.yowindow.ocean")
        vm.updateOrganizerParams(LandscapeOrganizerViewModel.fromBundle(data))
        var result: LandscapeOrganizerResult? = null
        vm.setOnResult { result = it }

        // The deleted item's ID equals the selected one, so deleting it marks the result modified
        // and invalidated.
        vm.onLandscapesDeleted(listOf(LandscapeViewItem("mine", "com.yowindow.ocean")))
        // Closing through a surprise ends with code 14 and still carries the flags set by the
        // earlier deletion.
        vm.onSurpriseSelected("s1")

        assertTrue(result!!.isLandscapeModified)
        assertTrue(result!!.isInvalidated)
        assertEquals(14, result!!.resultCode)
        assertEquals("s1", result!!.surpriseId)
    }
}
