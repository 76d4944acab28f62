package yo.activity

import android.content.Intent
import android.content.pm.PackageManager
import androidx.work.ForegroundUpdater
import androidx.work.ProgressUpdater
import androidx.work.WorkInfo
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.futures.SettableFuture
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import yo.host.worker.DownloadGeoLocationInfoWorker
import org.robolectric.RuntimeEnvironment
import android.location.LocationManager
import android.location.Location
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import app.onboarding.ConfirmationFragment
import app.onboarding.ExplanationFragment
import app.main.MainFragment
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import app.ui.button.BaseController
import yo.location.ui.mp.search.LocationSearchFragment
import yo.location.ui.mp.search.LocationSearchViewModel
import yo.location.ui.mp.search.view.LocationSearchView
import geom.Vector2
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import yo.app.R
import java.time.Duration

/**
 * The main screen as a user starts it (launcher intent, the first start's location onboarding
 * declined, location permission declined) for the tests of the jobs it opens; the looper runs
 * 50 ms steps at a time.
 */
class MainScreenRun(val controller: ActivityController<MainActivity>) {
    constructor(intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)) : this(Robolectric.buildActivity(MainActivity::class.java, intent).setup())

    val activity: MainActivity = controller.get()
    val fragment: MainFragment

    init {
        idleUntil {
            declineOnboarding(activity)
            shadowOf(activity).lastRequestedPermission?.let { activity.onRequestPermissionsResult(it.requestCode, it.requestedPermissions, IntArray(it.requestedPermissions.size) { PackageManager.PERMISSION_DENIED }) }
            activity.findViewById<View>(R.id.wait_screen)?.isShown == false
        }
        fragment = activity.supportFragmentManager.findFragmentById(R.id.dock) as MainFragment
    }

    /**
     * A tap on the main surface at the centre of a control of the HUD, once it shows and the HUD
     * has laid it out.
     */
    fun tap(control: BaseController) {
        idleUntil { control.isVisible && control.stage != null }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val p = control.localToGlobal(Vector2(control.width / 2, control.height / 2))
        val surface = activity.findViewById<ViewGroup>(R.id.main_content)!!.getChildAt(0)
        val t0 = SystemClock.uptimeMillis()
        surface.dispatchTouchEvent(MotionEvent.obtain(t0, t0, MotionEvent.ACTION_DOWN, p.x, p.y, 0))
        surface.dispatchTouchEvent(MotionEvent.obtain(t0, t0 + 80, MotionEvent.ACTION_UP, p.x, p.y, 0))
    }

    /**
     * The location search that shows over the main screen, once its view is made.
     */
    fun shownLocationSearch(): LocationSearchFragment {
        var search: LocationSearchFragment? = null
        idleUntil {
            search = fragment.childFragmentManager.fragments.filterIsInstance<LocationSearchFragment>().firstOrNull()
            search?.view != null
        }
        return checkNotNull(search)
    }

    /**
     * Types [text] into the location search that shows over the main screen and taps the found
     * place whose name starts with [name].
     */
    fun pickInLocationSearch(text: String, name: String) {
        val search = shownLocationSearch()
        val view = search.requireView().findViewById<LocationSearchView>(R.id.location_search_view)
        ((view.getChildAt(0) as ViewGroup).getChildAt(1) as EditText).setText(text)
        val model = search.viewModel
        idleUntil { model.searchState.value == LocationSearchViewModel.SearchState.STATE_RESULTS }
        val list = view.getChildAt(3) as RecyclerView
        val row = list.adapter!!.createViewHolder(list, 0)
        list.adapter!!.bindViewHolder(row, model.items.value.indexOfFirst { it.label.startsWith(name) })
        row.itemView.performClick()
    }

    /**
     * The activity the main screen started last, once it has started one.
     */
    fun nextStarted(): Intent {
        var started: Intent? = null
        idleUntil {
            started = shadowOf(activity).nextStartedActivity
            started != null
        }
        return checkNotNull(started)
    }

    fun finish() {
        controller.pause().stop().destroy()
    }

    companion object {
        /**
         * Goes through the first start's location onboarding as a user who keeps it to themselves:
         * Next, the location permission declined, No to "Is this your location?".
         */
        fun declineOnboarding(activity: MainActivity) {
            when (val onboarding = activity.currentFragment) {
                is ExplanationFragment -> {
                    onboarding.view?.findViewById<Button>(R.id.right_button)?.performClick()
                    shadowOf(activity).lastRequestedPermission?.let { activity.onRequestPermissionsResult(it.requestCode, it.requestedPermissions, IntArray(it.requestedPermissions.size) { PackageManager.PERMISSION_DENIED }) }
                    // the permission dialog, answered above, is closed
                    if (shadowOf(activity).peekNextStartedActivityForResult()?.intent?.action == "android.content.pm.action.REQUEST_PERMISSIONS") {
                        shadowOf(activity).nextStartedActivityForResult
                        shadowOf(activity).nextStartedActivity
                    }
                }
                is ConfirmationFragment -> onboarding.view?.findViewById<Button>(R.id.left_button)?.performClick()
            }
        }

        /**
         * Starts the app from the launcher at its first start and lets it have the location: Next,
         * then both location permissions granted.
         */
        fun startAndAllowLocation(): ActivityController<MainActivity> {
            val controller = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup()
            val activity = controller.get()
            idleUntil { activity.currentFragment is ExplanationFragment && activity.currentFragment?.view != null }
            activity.currentFragment!!.requireView().findViewById<Button>(R.id.right_button).performClick()
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION)
            val request = shadowOf(activity).lastRequestedPermission
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
            return controller
        }

        /** A device with location, whose network provider last fixed it in Prague. */
        fun putTheDeviceInPrague() {
            val app = RuntimeEnvironment.getApplication()
            shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_LOCATION, true)
            val locations = app.getSystemService(LocationManager::class.java)
            shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
            shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, Location(LocationManager.NETWORK_PROVIDER).apply {
                latitude = 50.09
                longitude = 14.42
                accuracy = 50f
                time = System.currentTimeMillis()
                elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })
        }

        /** Runs the enqueued geo-info [work] as WorkManager would (it sees no network here). */
        fun runGeoInfoWork(work: WorkInfo) {
            val app = RuntimeEnvironment.getApplication()
            val executor = Executors.newSingleThreadExecutor()
            val input = executor.submit(Callable { WorkManagerImpl.getInstance(app).workDatabase.workSpecDao().getWorkSpec(work.id.toString())!!.input }).get()
            DownloadGeoLocationInfoWorker(app, WorkerParameters(
                work.id, input, work.tags, WorkerParameters.RuntimeExtras(), 1,
                executor, WorkManagerTaskExecutor(executor), WorkerFactory.getDefaultWorkerFactory(),
                ProgressUpdater { _, _, _ -> SettableFuture.create<Void>() },
                ForegroundUpdater { _, _, _ -> SettableFuture.create<Void>() }
            )).startWork()
        }

        fun idleUntil(done: () -> Boolean) {
            val deadline = System.currentTimeMillis() + 40_000
            while (!done() && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
                Thread.sleep(5)
            }
        }
    }
}
