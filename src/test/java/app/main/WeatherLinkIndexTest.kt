/*
 * Starts the main screen with a weather link and reads the FirebaseAppIndex instance's private
 * documents map through reflection. It waits until an entry keyed by the exact link URL appears,
 * then checks that entry's name.
 */
package app.main

import android.content.Intent
import android.net.Uri
import com.google.firebase.appindexing.FirebaseAppIndex
import com.google.firebase.appindexing.Indexable
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import yo.activity.Es3Gles
import yo.activity.MainScreenRun
import yo.activity.MainScreenRun.Companion.idleUntil
import yo.activity.MainThreadGlSurface
import yo.lib.mp.model.LocalServerRule
import yo.lib.mp.model.YoModel

/**
 * A place opened from a weather link goes into the app's index once its info arrives.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MainThreadGlSurface::class, Es3Gles::class])
class WeatherLinkIndexTest {
    @get:Rule
    val local = LocalServerRule()

    @Test
    fun theLinkedPlaceIsIndexed() {
        val url = "http://" + YoModel.rootDomain + "/weather.php?location_id=gn:2988507"
        val main = MainScreenRun(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        try {
            val index = FirebaseAppIndex.getInstance(RuntimeEnvironment.getApplication())
            // The index keeps its entries in a private field named documents, so the test depends
            // on that field's name and on it being a map keyed by URL.
            @Suppress("UNCHECKED_CAST")
            val documents = FirebaseAppIndex::class.java.getDeclaredField("documents").apply { isAccessible = true }.get(index) as Map<String?, Indexable>
            idleUntil { documents.containsKey(url) }
            // The name is passed as the failure message, so a wrong name shows up when the check
            // fails; a missing entry gives null, and null == true fails.
            assertTrue(documents[url]?.name, documents[url]?.name?.startsWith("Weather Paris") == true)
        } finally {
            main.finish()
        }
    }
}
