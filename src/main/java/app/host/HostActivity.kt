/*
 * Base activity that holds back app-specific setup until background resources are ready. Readiness
 * comes from an AsyncAccessor, or from a TaskAccess when the accessor is null. onCreate first
 * checks for a missing resource; if one is found, it shows an incompatibility dialog and stops.
 * Otherwise it registers a lifecycle listener and drops restored fragments that cannot be kept. It
 * then runs a ready task at once or when the resources become ready. That task calls onHostReady
 * and fills an empty fragment container with createFragment. Back presses reach a
 * BackHandlingFragment only once resources are ready. onDestroy ignores repeat calls and runs the
 * destroy hooks only after initialization.
 */
package app.host

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.fragment.app.Fragment
import yo.app.R
import app.log.Logger
import appstate.AppState
import app.services.CrashlyticsFacade
import i18n.Localizer
import app.platform.AsyncAccessor
import core.DebugFlags
import core.HostTask
import app.platform.TaskAccess
import app.registry.ResourceRegistry
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.model.StoreUtil
import yo.lib.mp.model.YoModel
import yo.ui.YoActivityCallbackListener

abstract class HostActivity : AppCompatActivity {
    var currentFragment: Fragment? = null
        private set
    /**
     * When this is null, taskAsyncAccess must have been set by a TaskAccess constructor, because
     * isAsyncAccessReady and onCreate then read it.
     */
    private val asyncAccessor: AsyncAccessor?
    private lateinit var taskAsyncAccess: TaskAccess
    private lateinit var onActivityStartListener: YoActivityCallbackListener
    /**
     * -1 means the activity has no fragment container; all fragment lookup, restore and
     * start-fragment logic is then skipped.
     */
    private var fragmentContainerId = -1
    private var destroyed: Boolean = false
    /**
     * Set only when the ready task runs; onBeforeDestroy and onAfterDestroy depend on it, so they
     * never run for a host that never became ready.
     */
    private var initialized: Boolean = false
    /**
     * Holds the onCreate bundle until createFragment uses it; it is cleared afterwards so the
     * bundle is not reused.
     */
    private var savedState: Bundle? = null
    private var started = false
    @JvmField
    protected var immersiveEnabled = true
    /**
     * When false, a fragment restored from saved state is dropped and the start fragment is
     * created again.
     */
    protected var autoRestoreFragment = true

    private fun exitOnBack() {
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q && isTaskRoot && supportFragmentManager.backStackEntryCount == 0) {
            // on Android 10 a root task with an empty back stack is finished with a transition
            finishAfterTransition()
        } else {
            super.onBackPressed()
        }
    }


    /**
     * Called at most once, after resources are ready and only if the activity is not destroyed,
     * with the bundle given to onCreate.
     */
    protected abstract fun onHostReady(savedInstanceState: Bundle?)

    /**
     * Called right after `super.onCreate`, before the host is set up.
     */
    protected open fun onPreCreate(savedInstanceState: Bundle?) {
    }

    /**
     * Returning null leaves the container empty.
     */
    protected open fun createFragment(savedInstanceState: Bundle?): Fragment? {
        return null
    }


    /**
     * Runs before super.onDestroy; onAfterDestroy runs after it. Both run only if the host became
     * ready.
     */
    protected open fun onBeforeDestroy() {
    }

    protected open fun onAfterDestroy() {
    }

    /**
     * Handles a back press that was not consumed; by default leaves the activity.
     */
    protected open fun onBackRequested() {
        exitOnBack()
    }

    /**
     * Checks whether background resources (tasks) are ready
     * @return `true` when task is complete
     */
    val isAsyncAccessReady: Boolean
        get() = if (asyncAccessor != null) {
            asyncAccessor.isReady
        } else {
            taskAsyncAccess.isReady
        }

    /**
     * Replaces the fragment in the container with the given one.
     */
    protected fun showFragment(fragment: Fragment) {
        currentFragment = fragment
        // Allowing state loss lets this be called after onSaveInstanceState without throwing, at
        // the cost that the change may be lost on restore.
        supportFragmentManager.beginTransaction().replace(fragmentContainerId, fragment).commitAllowingStateLoss()
    }

    /**
     * Releases the shared resource, if there is one.
     */
    private fun releaseSharedResources() {
        // Runs through the callback that onCreate adds to the lifecycle listener.
        val resource = ResourceRegistry.current()
        resource?.release()
    }


    /**
     * Logs that the task access has finished.
     */
    private fun onTaskAccessFinished(e: TaskEvent) {
        if (debugLogging) {
            Logger.logTrace(javaClass.simpleName, "taskAsyncAccess finished")
        }
    }

    private fun notifyHostReady() {
        if (debugLogging) {
            Logger.logTrace(javaClass.simpleName, "onHostReady: $destroyed")
        }
        // Guards the case where readiness arrives after the activity was destroyed.
        if (destroyed) {
            return
        }

        onActivityStartListener.setActive(true)

        onHostReady(savedState)
        // Assigns the flag instead of OR-ing it, so any other system UI visibility flags set
        // earlier are replaced.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && immersiveEnabled && !resources.getBoolean(R.bool.skipImmersive)) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        }

        // Picks up a fragment that onCreate kept; createFragment is called only when the container
        // is still empty.
        if (fragmentContainerId != -1 && !isFinishing) {
            currentFragment = supportFragmentManager.findFragmentById(fragmentContainerId)
            if (currentFragment == null) {
                showSavedFragment()
            }
        }
    }

    /**
     * Tells the user that the app is not compatible with the device and offers to open the store page.
     */
    private fun showUnsupportedDialog() {
        val builder = AlertDialog.Builder(this)
        // The dialog title shows the missing resource after a sad face.
        val lang = ":( " + AppState.missingResource
        val errorMessage = Localizer.localize("This version of the app is not compatible with your device.") + " " + Localizer.localize("Please, install YoWindow from Google Play.")
        builder.setMessage(errorMessage)
        builder.setTitle(lang)
        builder.setPositiveButton(Localizer.localize("Open Google Play")) { i: DialogInterface, j: Int -> openStorePage(i, j) }
        CrashlyticsFacade.reporter.report(RuntimeException("Resource NOT found dialog shown"))
        val alert = builder.create()
        // Dismissing the dialog finishes the activity, just as the store button does after opening
        // the store page.
        alert.setOnDismissListener { i: DialogInterface -> closeOnDismiss(i) }
        alert.show()
    }

    private fun openStorePage(i: DialogInterface, j: Int) {
        val intent = Intent(Intent.ACTION_VIEW)
        // NEW_TASK starts the store page in its own task, since this activity finishes right
        // after.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        intent.data = Uri.parse(StoreUtil.getProductPageUrl())
        startActivity(intent)
        finish()
    }

    private fun closeOnDismiss(i: DialogInterface) {
        finish()
    }

    private fun showSavedFragment() {
        currentFragment = createFragment(savedState)
        if (currentFragment != null) {
            // Uses a plain commit, which throws if state has already been saved; here it runs from
            // the ready path.
            supportFragmentManager.beginTransaction().replace(fragmentContainerId, currentFragment!!).commit()
        }
        savedState = null
    }

    constructor(asyncAccessor: AsyncAccessor?) : super() {
        this.asyncAccessor = asyncAccessor
    }

    constructor(asyncAccessor: AsyncAccessor?, fragmentContainerId: Int) : this(asyncAccessor) {
        this.fragmentContainerId = fragmentContainerId
    }

    /**
     * Passing null makes every readiness check use taskAsyncAccess.
     */
    constructor(taskAsyncAccess: TaskAccess) : this(null as AsyncAccessor?) {
        this.taskAsyncAccess = taskAsyncAccess
    }

    constructor(taskAsyncAccess: TaskAccess, fragmentContainerId: Int) : this(null as AsyncAccessor?) {
        this.fragmentContainerId = fragmentContainerId
        this.taskAsyncAccess = taskAsyncAccess
    }

    /**
     * Replaces the fragment in the container with a slide animation.
     */
    fun showFragmentAnimated(fragment: Fragment) {
        currentFragment = fragment
        // The four animations are for enter, exit, pop enter and pop exit, so going back reverses
        // the slide.
        supportFragmentManager.beginTransaction()
            .setCustomAnimations(R.anim.slideIn, R.anim.slideOut, R.anim.slideOut, R.anim.slideIn)
            .replace(fragmentContainerId, fragment).commitAllowingStateLoss()
    }

    override fun finish() {
        Logger.logDebug(javaClass.simpleName + ".finish()")
        super.finish()
    }

    override fun onBackPressed() {
        // If resources are not ready yet, onBackRequested is called immediately. The fragment
        // check below is then skipped.
        if (!isAsyncAccessReady) {
            onBackRequested()
            return
        }
        val fragment = if (fragmentContainerId == -1) null else supportFragmentManager.findFragmentById(fragmentContainerId)
        // A BackHandlingFragment consumes the press by returning true from handleBack; false falls
        // through to the default leave behaviour.
        if (fragment is BackHandlingFragment) {
            if (fragment.handleBack()) {
                return
            }
            onBackRequested()
        } else {
            onBackRequested()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        onPreCreate(savedInstanceState)
        savedState = savedInstanceState
        Logger.logDebug(javaClass.simpleName + ".onCreate(): intent -> $intent")
        // Returning here skips all setup, so onHostReady never runs and initialized stays false.
        if (AppState.missingResource != null) {
            showUnsupportedDialog()
            return
        }
        onActivityStartListener = YoActivityCallbackListener(lifecycle)
        onActivityStartListener.getCallbacks().add { releaseSharedResources() }
        lifecycle.addObserver(onActivityStartListener)
        // A one-time snapshot of readiness that decides both the fragment removal below and
        // whether the ready task runs at once.
        val whenReady = if (asyncAccessor != null) asyncAccessor.isReady else taskAsyncAccess.isReady
        val f: Fragment? = if (fragmentContainerId == -1) null else supportFragmentManager.findFragmentById(fragmentContainerId)
        // Any fragment that is not a BackHandlingFragment is kept; a BackHandlingFragment is kept
        // only if its canRestore returns true.
        val keepFragment = f is BackHandlingFragment && (f as BackHandlingFragment).canRestore() || f !is BackHandlingFragment
        // Restored fragments are removed when resources are not ready, because they would run
        // before their data exists. State loss is allowed, since this can happen after state was
        // saved. The removal is done at once, so a host already ready finds the container empty
        // and shows its start fragment.
        if (f != null && (!whenReady || !keepFragment || !autoRestoreFragment)) {
            Logger.logDebug(javaClass.simpleName + ".onCreate(): removing current fragment")
            // A dialog restored for it (a preference's list) goes with it.
            val transaction = supportFragmentManager.beginTransaction().remove(f)
            supportFragmentManager.fragments.filter { it.targetFragment === f }.forEach { transaction.remove(it) }
            transaction.commitNowAllowingStateLoss()
        }
        // The restored fragment becomes current only when it survived the removal above, so
        // notifyHostReady finds it and skips createFragment.
        if (whenReady && f != null && autoRestoreFragment) {
            currentFragment = f
        }
        val onReadyTask = object : HostTask {
            override fun run() {
                // In the deferred case the activity may already be destroyed; initialized then
                // stays false and the destroy hooks are skipped.
                if (destroyed) return
                initialized = true
                notifyHostReady()
            }
        }
        if (whenReady) {
            // already ready
            onReadyTask.run()
        } else {
            if (asyncAccessor == null) {
                if (!taskAsyncAccess.isReady) {
                    if (debugLogging) {
                        Logger.logTrace(javaClass.simpleName, "waiting for taskAsyncAccess ...")
                    }
                    // Requires a running task while not ready; a null task throws
                    // IllegalStateException.
                    val task = checkNotNull(taskAsyncAccess.currentTask())
                    task.onFinishSignal.add { e: TaskEvent -> this.onTaskAccessFinished(e) }
                }
                taskAsyncAccess.whenReady(onReadyTask)
            }
            if (asyncAccessor != null) {
                asyncAccessor.whenReady(onReadyTask)
            }
        }

        if (YoModel.toForceFullScreenActivities) {
            val decorView = window.decorView
            decorView.systemUiVisibility = decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_IMMERSIVE
        }
    }

    override fun onDestroy() {
        if (debugLogging) {
            Logger.logDebug(javaClass.simpleName + ".onDestroy()")
        }
        // A second onDestroy throws when serverDebug is on; otherwise it is ignored, so the hooks
        // never run twice.
        if (destroyed) {
            if (DebugFlags.serverDebug) {
                throw RuntimeException("Already destroyed")
            }
            return
        }
        destroyed = true

        if (initialized) {
            onBeforeDestroy()
        }
        super.onDestroy()
        if (initialized) {
            onAfterDestroy()
        }
        currentFragment = null
    }

    override fun onPause() {
        if (debugLogging) {
            Logger.logDebug(javaClass.simpleName + ".onPause()")
        }

        super.onPause()
    }

    override fun onRestart() {
        super.onRestart()
        if (debugLogging) {
            Logger.logDebug(javaClass.simpleName + ".onRestart()")
        }
    }

    override fun onResume() {
        super.onResume()
        if (debugLogging) {
            Logger.logDebug(javaClass.simpleName + ".onResume()")
        }
    }

    override fun onStart() {
        super.onStart()
        started = true
        if (debugLogging) {
            Logger.logDebug(javaClass.simpleName + ".onStart()")
        }
    }

    override fun onStop() {
        started = false
        if (debugLogging) {
            Logger.logDebug(javaClass.simpleName + ".onStop()")
        }
        super.onStop()
    }

    companion object {

        /**
         * If true display debug information.
         */
        @JvmField
        var debugLogging = false

        /**
         * Runs once when the class is loaded, before any host activity is created.
         */
        init {
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        }
    }
}
