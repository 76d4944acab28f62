/*
 * Checks that a landscape info created with only an id takes, through syncToMainInfo, the
 * manifest, default view and per-orientation transform of the info already put into
 * LandscapeInfoCollection. It also checks that the sync fails when the collection has no info for
 * that id. A shared helper starts each sync task and pumps the Robolectric main looper until the
 * task reports finished.
 */
package landscape3

import android.app.Application
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import rs.lib.mp.task.Task2
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.lib.mp.model.landscape.LandscapeTransform
import yo.lib.mp.model.landscape.LandscapeViewInfo

/**
 * A landscape loads with its own copy of the collection's info, synced before the landscape is
 * built.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LandscapeInfoSyncTest {
    /**
     * Idles the main looper up to 100 times and stops as soon as the task is finished. If the task
     * never finishes, the helper just returns, so the assertions fail instead of the test hanging.
     */
    private fun runUntilFinished(task: Task2) {
        task.start()
        for (i in 0 until 100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (task.isFinished) return
        }
    }

    @Test
    fun copyTakesTheCollectionInfoAndItsUserTransform() {
        val main = LandscapeInfo("file:///landscapes/hill")
        main.manifest = LandscapeManifest().apply {
            name = "Hill"
            defaultView.horizonLevel = 300
        }
        main.addView(LandscapeViewInfo(main))
        // Orientation 1 gets a scale of 2 and a pan x of 10. The scale is checked on the copy; the
        // pan is checked only through the JSON round trip of main's orientation info below.
        main.getOrientationInfo(1).transform = LandscapeTransform().apply {
            scale = 2f
            pan.x = 10f
        }
        // Puts main into the collection under its id, the id the copy is created with and the one
        // its sync is expected to find.
        LandscapeInfoCollection.put(main)

        val copy = LandscapeInfo(main.id)
        val task = copy.syncToMainInfo()
        runUntilFinished(task)

        assertTrue(task.isSuccess)
        // assertSame rather than assertEquals, because the copy must point at the very instance
        // held by the collection.
        assertSame(main, copy.getMainInfo())
        assertEquals("Hill", copy.manifest.name)
        assertEquals(300, copy.defaultView.manifest.horizonLevel)
        assertEquals(2f, copy.getOrientationInfo(1).transform!!.scale)
        // The stored form of the user's pan reads back the same.
        val stored = LandscapeInfo.OrientationInfo.fromJsonStringOrNull(main.getOrientationInfo(1).toJsonString())
        assertEquals(10f, stored!!.transform!!.pan.x)
    }

    @Test
    fun syncFailsWithoutCollectionInfo() {
        val copy = LandscapeInfo("file:///landscapes/missing")
        val task = copy.syncToMainInfo()
        runUntilFinished(task)

        // The failure is reported through the task's error id, and the copy is left without a main
        // info.
        assertEquals("landscapeInfoMissing", task.error?.id)
        assertFalse(copy.isMainInfoAvailable())
    }
}
