/*
 * Provides a base activity that postpones its real setup until an asynchronous resource accessor
 * is ready. onCreate saves the state bundle and drops a restored fragment when resources are not
 * ready or the fragment refuses restore. It then runs the host task at once or registers it with
 * whenReady. hostReady either shows the incompatibility dialog or calls the subclass onHostCreate,
 * then places the initial fragment when the container is empty. The destroyed and started flags
 * stop late callbacks and decide whether the destroy hooks run. Back presses go to a
 * BackHandlingFragment first and then to exitActivity.
 */
package app.host

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatDelegate
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import app.services.CrashlyticsFacade
import yo.app.R
import core.DeviceProfile
import app.log.Logger
import appstate.AppState
import i18n.Localizer
import app.platform.AsyncAccessor
import core.DebugFlags
import core.HostTask
import yo.lib.mp.model.StoreUtil

abstract class YoFragmentActivity(
    private val asyncResources: AsyncAccessor,
) : FragmentActivity() {
    /**
     * -1 means there is no fragment container, which disables all fragment handling; only the
     * secondary constructor sets it.
     */
    private var fragmentContainerId = -1
    /**
     * Set only once the host task has run, and used to decide whether the destroy hooks fire.
     */
    private var started = false
    /**
     * Kept from onCreate until showInitialFragment consumes it, so a deferred setup still sees the
     * saved bundle.
     */
    private var savedState: Bundle? = null
    /**
     * Stops a host task that runs late from setting up an activity that is already destroyed, and
     * catches a second onDestroy.
     */
    private var destroyed = false
    private var currentFragment: androidx.fragment.app.Fragment? = null

    private var useLightNavigationBar = true

    protected var className: String? = this::class.simpleName

    init {
        Logger.debug("YoFragmentActivity()")
        DeviceProfile.setActive(true)
    }

    constructor(asyncResources: AsyncAccessor, fragmentContainerId: Int) : this(asyncResources) {
        this.fragmentContainerId = fragmentContainerId
    }

    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        // While resources are not ready the back press is handled here, and the fragment check
        // below is skipped.
        if (!isResourcesReady) {
            handleBack()
            return
        }
        // Only a fragment in the container that implements BackHandlingFragment gets a chance to
        // consume the press.
        val host = if (fragmentContainerId != -1 && supportFragmentManager.findFragmentById(fragmentContainerId) is BackHandlingFragment) {
            supportFragmentManager.findFragmentById(fragmentContainerId) as BackHandlingFragment
        } else {
            null
        }
        // True means the fragment consumed the press; false or no such fragment falls through to
        // the default exit.
        if (host?.handleBack() == true) {
            return
        }
        handleBack()
    }

    override fun finish() {
        Logger.debug("${javaClass.simpleName}.finish()")
        super.finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        savedState = savedInstanceState

        Logger.info("${javaClass.simpleName}.onCreate()")

        // A snapshot; the host task below may run much later, once the accessor reports ready.
        val isResourcesReady = asyncResources.isReady

        val currentFragment: androidx.fragment.app.Fragment? = if (fragmentContainerId != -1) {
            supportFragmentManager.findFragmentById(fragmentContainerId)
        } else {
            null
        }

        var isFragmentRestorable = true
        if (currentFragment is BackHandlingFragment) {
            isFragmentRestorable = currentFragment.canRestore()
        }

        // For example, on recreation while resources are still loading, a restored fragment is
        // removed so it is not shown before hostReady runs.
        if (currentFragment != null && (!isResourcesReady || !isFragmentRestorable)) {
            Logger.debug("${javaClass.simpleName}.onCreate(): removing current fragment")
            supportFragmentManager.beginTransaction().remove(currentFragment).commit()
        }

        if (isResourcesReady && currentFragment != null) {
            this.currentFragment = currentFragment
        }

        // May run asynchronously after onDestroy, so it checks destroyed before marking the host
        // started.
        val hostTask = object : HostTask {
            override fun run() {
                if (destroyed) {
                    return
                }
                started = true
                hostReady()
            }
        }

        if (isResourcesReady) {
            hostTask.run()
        } else {
            asyncResources.whenReady(hostTask)
        }
    }

    private fun hostReady() {
        Logger.debug("${javaClass.simpleName}.onHostReady(): $destroyed")
        if (destroyed) {
            return
        }

        // A missing resource ends setup here, so onHostCreate and fragment creation never run.
        if (AppState.missingResource != null) {
            showUnsupportedDialog()
            return
        }

        onHostCreate(savedState)

        // Light navigation bar only on API 29 and above, and not when the skipImmersive boolean
        // resource is true.
        if (Build.VERSION.SDK_INT >= 29) {
            if (useLightNavigationBar && !resources.getBoolean(R.bool.skipImmersive)) {
                window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
            }
        }

        // Skipped if the activity is finishing, for example after onHostCreate called finish.
        if (fragmentContainerId != -1 && !isFinishing) {
            currentFragment = supportFragmentManager.findFragmentById(fragmentContainerId)
            if (this.currentFragment == null) {
                showInitialFragment()
            }
        }
    }

    private fun showInitialFragment() {
        // A null from createFragment leaves the container empty and keeps savedState.
        val fragment = createFragment(savedState) ?: return
        currentFragment = fragment

        supportFragmentManager.beginTransaction().replace(fragmentContainerId, fragment).commit()

        // Cleared so the saved bundle is handed to a created fragment only once.
        savedState = null
    }

    val isResourcesReady: Boolean
        get() = asyncResources.isReady

    /**
     * The default returns null, so no initial fragment is shown unless a subclass overrides this.
     */
    protected open fun createFragment(bundle: Bundle?): androidx.fragment.app.Fragment? {
        return null
    }

    protected abstract fun onHostCreate(savedState: Bundle?)

    protected fun onBeforeDestroy() {
    }

    protected fun onAfterDestroy() {
    }

    override fun onDestroy() {
        if (loggingEnabled) {
            Logger.debug("${javaClass.simpleName}.onDestroy()")
        }
        // A repeated onDestroy throws in debug builds and is otherwise ignored.
        if (destroyed) {
            if (DebugFlags.isDebug) {
                throw RuntimeException("Already destroyed")
            }
            return
        }
        destroyed = true

        // The hooks run only if the host task ran, so subclasses never tear down a setup that
        // never happened.
        if (started) {
            onBeforeDestroy()
        }
        super.onDestroy()
        if (started) {
            onAfterDestroy()
        }

        currentFragment = null
    }

    override fun onPause() {
        if (loggingEnabled) {
            Logger.debug("${javaClass.simpleName}.onPause()")
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        if (loggingEnabled) {
            Logger.debug("${javaClass.simpleName}.onResume()")
        }
    }

    override fun onStart() {
        super.onStart()
        if (loggingEnabled) {
            Logger.debug("${javaClass.simpleName}.onStart()")
        }
    }

    override fun onStop() {
        if (loggingEnabled) {
            Logger.debug("${javaClass.simpleName}.onStop()")
        }
        super.onStop()
    }

    @Suppress("DEPRECATION")
    private fun exitActivity() {
        // On API 29 exactly, a task root with an empty back stack finishes with a transition.
        // Otherwise super.onBackPressed applies the platform default without going through this
        // class's override again.
        if (Build.VERSION.SDK_INT == 29 && isTaskRoot && supportFragmentManager.backStackEntryCount == 0) {
            finishAfterTransition()
        } else {
            super.onBackPressed()
        }
    }

    protected fun handleBack() {
        exitActivity()
    }

    private fun showUnsupportedDialog() {
        val builder = AlertDialog.Builder(this)
        val title = ":( " + AppState.missingResource
        builder.setMessage(Localizer.translate("This version of the app is not compatible with your device.") + " " + Localizer.translate("Please, install YoWindow from Google Play."))
        builder.setTitle(title)
        // Opens the product page in a new task, then finishes this activity.
        builder.setPositiveButton(Localizer.translate("Open Google Play")) { dialogInterface, i ->
            val intent = Intent(Intent.ACTION_VIEW)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            intent.data = Uri.parse(StoreUtil.getProductPageUrl())
            startActivity(intent)
            finish()
        }
        CrashlyticsFacade.reporter.report(RuntimeException("Resource NOT found dialog shown"))
        val dialog = builder.create()
        // Any dismissal finishes the activity, so it cannot continue without the missing resource.
        dialog.setOnDismissListener { dialog1: DialogInterface? -> this.finish() }
        dialog.show()
    }

    companion object {
        /**
         * Lifecycle logging prints only when this is true.
         */
        private var loggingEnabled = false

        init {
            // Runs once when the class is first loaded, before any instance enables vector
            // drawables from resources.
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        }
    }
}
