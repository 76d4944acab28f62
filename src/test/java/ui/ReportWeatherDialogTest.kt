/*
 * Drives the weather report flow through a MainScreenRun, with GL shadows and a local server. It
 * reaches the weather types dialog from the main screen, from the settings and from the menu's
 * weather, then picks a type in the dialog's RecyclerView. The checks cover the landscape's sky,
 * the queued SendWeatherWorker upload, the user weather read back from disk, a report for another
 * place, and the icons offered for a given place and time. Every test finishes the main screen in
 * finally. Tests that change shared state, the HTTP client or the GMT correction, restore it there
 * as well.
 */
package ui

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import app.download.HttpClientHolder
import icons.WeatherIcons
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import androidx.preference.PreferenceFragmentCompat
import yo.host.ui.options.SettingsActivity
import yo.activity.Es3Gles
import yo.activity.MainScreenRun
import yo.activity.MainScreenRun.Companion.idleUntil
import yo.activity.MainThreadGlSurface
import yo.app.R
import yo.host.ui.options.WeatherSettingsActivity
import yo.lib.mp.model.LocalServerRule
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfoLoadTask
import yo.lib.mp.model.location.LocationInfoRequest
import yo.lib.mp.model.weather.WeatherManager
import yo.lib.mp.model.weather.cache.UserWeatherDiskLoadTask
import yo.weather.ui.mp.view.WeatherTypeView
import time.TimeUtils

/**
 * Report the weather from the main screen: the weather settings' "Fix Weather" opens the weather
 * types; "rain" rains in the landscape, and its report is queued for the weather server.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MainThreadGlSurface::class, Es3Gles::class])
class ReportWeatherDialogTest {
    @get:Rule
    val local = LocalServerRule()

    @Test
    fun rainPickedFromTheMainScreenRainsAndIsReported() {
        val main = MainScreenRun()
        val client = HttpClientHolder.client
        // The list is synchronized because the interceptor may run on a thread other than the
        // test's.
        val sent = java.util.Collections.synchronizedList(ArrayList<String?>())
        // The interceptor records the cid query parameter of each /report_weather request and
        // passes every request on unchanged. The old client is kept so that finally can restore
        // it.
        HttpClientHolder.client = client.newBuilder().addInterceptor { chain ->
            if (chain.request().url.encodedPath == "/report_weather") sent.add(chain.request().url.queryParameter("cid"))
            chain.proceed(chain.request())
        }.build()
        try {
            val activity = main.activity
            val fragment = main.fragment
            // The menu's "Report Weather" item and the HUD's button both call this.
            fragment.reportWeather()
            // reportWeather starts an activity for result, so the test waits until that start is
            // recorded before taking it.
            idleUntil { shadowOf(activity).peekNextStartedActivityForResult() != null }
            val request = shadowOf(activity).nextStartedActivityForResult

            // Robolectric does not launch started activities. The weather settings are therefore
            // built from the recorded intent, and their result is handed back to the main
            // activity, which then shows the types dialog.
            val settings = Robolectric.buildActivity(WeatherSettingsActivity::class.java, request.intent).setup().get()
            settings.findViewById<Button>(R.id.report_weather_button)!!.performClick()
            shadowOf(activity).receiveResult(request.intent, shadowOf(settings).resultCode, null)
            val types = findList(ShadowDialog.getLatestDialog().window!!.decorView)!!
            // The list has to be measured and laid out before findViewHolderForAdapterPosition
            // returns holders. The 1000 by 1000 size gives room for the positions used.
            types.measure(0, 0)
            types.layout(0, 0, 1000, 1000)
            // The check below expects a click on position 3 to give rain.
            types.findViewHolderForAdapterPosition(3)!!.itemView.performClick()
            val sky = fragment.hostController.sceneModel.momentModel.weather.sky
            idleUntil { sky.precipitation.mode == "rain" }
            assertEquals("rain", sky.precipitation.mode)

            // A network comes up, and the queued report goes to the weather server, which takes it.
            val connectivity = activity.getSystemService(ConnectivityManager::class.java)!!
            // The active network gets internet and validated capabilities, and every registered
            // callback is called by hand, so that work waiting on connectivity can run.
            val network = connectivity.activeNetwork!!
            val capabilities = ShadowNetworkCapabilities.newInstance()
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            shadowOf(connectivity).setNetworkCapabilities(network, capabilities)
            shadowOf(connectivity).networkCallbacks.forEach { it.onAvailable(network); it.onCapabilitiesChanged(network, capabilities) }
            val works = WorkManager.getInstance(activity)
            // single() requires exactly one work under the unique name SendWeatherWorker.
            idleUntil { works.getWorkInfosForUniqueWork("SendWeatherWorker").get().single().state == WorkInfo.State.SUCCEEDED }
            assertEquals(WorkInfo.State.SUCCEEDED, works.getWorkInfosForUniqueWork("SendWeatherWorker").get().single().state)
            // the report names the app's installation (its client id)
            idleUntil { sent.isNotEmpty() }
            // The cid must be 32 lowercase hex characters. The message shows the value that was
            // sent if it does not match.
            assertTrue("cid '${sent.single()}'", sent.single()!!.matches(Regex("[0-9a-f]{32}")))
        } finally {
            // HttpClientHolder.client is shared state, so the original client is put back even
            // when an assertion fails.
            HttpClientHolder.client = client
            main.finish()
        }
    }

    @Test
    fun fixWeatherInTheSettingsAndInTheMenusWeatherOpensTheWeatherTypes() {
        val main = MainScreenRun()
        try {
            val activity = main.activity
            // Settings, Weather, "Fix Weather"
            main.fragment.openSettings()
            val settingsRequest = shadowOf(activity).nextStartedActivityForResult
            val settings = Robolectric.buildActivity(SettingsActivity::class.java, settingsRequest.intent).setup().get()
            // The preference fragment may not be attached yet, so the test idles until one is
            // present.
            idleUntil { settings.supportFragmentManager.fragments.any { it is PreferenceFragmentCompat } }
            val preferences = settings.supportFragmentManager.fragments.first { it is PreferenceFragmentCompat } as PreferenceFragmentCompat
            // Clicking the weather preference starts the weather settings for result from the
            // settings activity, and fixWeather picks that request up.
            preferences.findPreference<androidx.preference.Preference>("weather")!!.performClick()
            fixWeather(shadowOf(settings).nextStartedActivityForResult.intent, settings)
            // Passing the settings result back to the main activity brings up the "Report Weather"
            // dialog. That dialog is dismissed afterwards, so the menu route's dialog becomes the
            // latest one.
            shadowOf(activity).receiveResult(settingsRequest.intent, shadowOf(settings).resultCode, null)
            assertEquals("Report Weather", shadowOf(ShadowDialog.getLatestDialog() as android.app.AlertDialog).title)
            ShadowDialog.getLatestDialog().dismiss()

            // the menu's Weather, "Fix Weather"
            main.fragment.showWeather()
            val weatherRequest = shadowOf(activity).nextStartedActivityForResult
            fixWeather(weatherRequest.intent, activity)
            // Using ?. means a missing dialog fails this assertion instead of throwing.
            assertEquals(true, ShadowDialog.getLatestDialog()?.isShowing)
        } finally {
            main.finish()
        }
    }

    @Test
    fun aReportedWeatherIsReadBackAtTheNextStart() {
        val main = MainScreenRun()
        try {
            // The selected id is resolved to the location id that the dialog reports for.
            // checkNotNull fails the test if none resolves.
            val locationId = YoModel.locationManager.let { checkNotNull(it.resolveId(it.selectedId)) }
            ReportWeatherDialog(main.activity, locationId).show()
            val types = findList(ShadowDialog.getLatestDialog().window!!.decorView)!!
            types.measure(0, 0)
            types.layout(0, 0, 1000, 1000)
            types.findViewHolderForAdapterPosition(3)!!.itemView.performClick()
            // The next start's process begins without the report; its host load reads the kept one.
            val userWeather = WeatherManager.userWeather
            userWeather.weatherId = null
            userWeather.gmtObserved = 0L
            userWeather.weather.clear()
            // The checks follow at once, without idling, so the load has to have finished by the
            // time start returns.
            UserWeatherDiskLoadTask().start()
            assertEquals("rain", userWeather.weatherId)
            assertEquals("rain", userWeather.weather.sky.precipitation.mode)
            assertFalse(userWeather.isExpired)
        } finally {
            main.finish()
        }
    }

    @Test
    fun aReportForAnotherPlaceLeavesTheHomesWeather() {
        val main = MainScreenRun()
        try {
            // The other place's location info is loaded from the local server before the dialog is
            // opened for it.
            local.run(LocationInfoLoadTask(LocationInfoRequest("gn:5128581").also { it.clientItem = "test" }))
            ReportWeatherDialog(main.activity, "gn:5128581").show()
            val types = findList(ShadowDialog.getLatestDialog().window!!.decorView)!!
            types.measure(0, 0)
            types.layout(0, 0, 1000, 1000)
            // A click on position 4 is expected to report thunderstorm, the weather id that the
            // check below must not find on the home's user weather.
            types.findViewHolderForAdapterPosition(4)!!.itemView.performClick()
            // Two seconds of looper time let any posted work run before the check.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))
            // the user weather, which the home's landscape shows, is not the other place's
            assertNotEquals("thunderstorm", WeatherManager.userWeather.weatherId)
        } finally {
            main.finish()
        }
    }

    @Test
    fun aWinterMiddayInHelsinkiOffersTheDayIcons() {
        val main = MainScreenRun()
        // The correction is saved here and restored in finally, because it shifts the clock that
        // later tests read.
        val correction = TimeUtils.getGmtCorrection()
        try {
            local.run(LocationInfoLoadTask(LocationInfoRequest("gn:658225").also { it.clientItem = "test" }))
            // the app's clock at 12:30 in Helsinki on a December day, the sun 6 degrees up
            val noon = java.time.Instant.parse("2026-12-18T10:30:00Z").toEpochMilli()
            // The correction is in whole minutes: the gap from the real clock to the target
            // instant, divided by 60 000 and truncated.
            TimeUtils.setGmtCorrection(((noon - System.currentTimeMillis()) / 60_000).toInt())
            ReportWeatherDialog(main.activity, "gn:658225").show()
            val types = findList(ShadowDialog.getLatestDialog().window!!.decorView)!!
            types.measure(0, 0)
            types.layout(0, 0, 1000, 1000)
            // Each item view holds its WeatherTypeView as its first child.
            val clear = (types.findViewHolderForAdapterPosition(0)!!.itemView as ViewGroup).getChildAt(0) as WeatherTypeView
            assertEquals(WeatherIcons.CLEAR_DAY, clear.iconResId)
        } finally {
            TimeUtils.setGmtCorrection(correction)
            main.finish()
        }
    }

    /** Presses "Fix Weather" on the weather settings that [caller] opened with [intent]. */
    private fun fixWeather(intent: android.content.Intent, caller: android.app.Activity) {
        val weather = Robolectric.buildActivity(WeatherSettingsActivity::class.java, intent).setup().get()
        weather.findViewById<Button>(R.id.report_weather_button)!!.performClick()
        shadowOf(caller).receiveResult(intent, shadowOf(weather).resultCode, null)
    }

    /**
     * Searches depth first, in child order, and returns the first RecyclerView found, or null if
     * the tree has none.
     */
    private fun findList(v: View): RecyclerView? {
        if (v is RecyclerView) return v
        if (v is ViewGroup) (0 until v.childCount).forEach { i -> findList(v.getChildAt(i))?.let { return it } }
        return null
    }
}
