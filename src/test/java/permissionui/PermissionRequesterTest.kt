/*
 * Checks that PermissionRequester delivers a permission result only to the callback registered
 * under its request code, exactly once, and that it then forgets that code.
 */
package permissionui

import android.app.Activity
import android.content.pm.PackageManager
import landscape.storage.PermissionCallback
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PermissionRequesterTest {
    @Test
    fun answerReachesTheCallbackOfItsCodeOnce() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val requester = PermissionRequester(activity)
        val answers = ArrayList<IntArray>()
        val permissions = arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION)
        requester.request(22, permissions, object : PermissionCallback {
            override fun onPermissionResult(grantResults: IntArray) {
                answers.add(grantResults)
            }
        })
        // Only 22 was passed to request, so 23 is reported as not owned.
        assertTrue(requester.isOwnRequestCode(22))
        assertFalse(requester.isOwnRequestCode(23))

        val granted = intArrayOf(PackageManager.PERMISSION_GRANTED)
        // The result for unregistered code 23 reaches no callback. The first result for 22 reaches
        // it. The repeated result for 22 does not, because the request was dropped after its
        // answer, which leaves one entry in answers.
        requester.onRequestPermissionsResult(23, permissions, granted)
        requester.onRequestPermissionsResult(22, permissions, granted)
        requester.onRequestPermissionsResult(22, permissions, granted)

        assertEquals(1, answers.size)
        // The callback receives the grant results exactly as they were passed for the matching
        // code.
        assertArrayEquals(granted, answers[0])
        assertFalse(requester.hasRequest(22))
    }
}
