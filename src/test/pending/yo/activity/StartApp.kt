package yo.activity

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import yo.app.R
import yo.lib.mp.model.options.GeneralSettings
import yo.lib.mp.model.server.LocalServer
import java.time.Duration

/**
 * Starts the app: MainActivity from the launcher intent, runs the main looper until the wait
 * screen is gone (at most a minute of looper time), declining any permission the app asks for on
 * the way, and prints the visible views with their texts. The app's servers are the local server
 * stand-in; the GL surface is drawn on the main looper ([MainThreadGlSurface]).
 * Run with `mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false`.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MainThreadGlSurface::class, Es3Gles::class])
class StartApp {
    @Test
    fun start() {
        ShadowLog.stream = System.out
        val server = LocalServer()
        server.start()
        GeneralSettings.setUserRootDomain(server.rootDomain)
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val looper = shadowOf(Looper.getMainLooper())
        var steps = 0
        var answered: Any? = null
        while (steps < 600 && isWaiting(activity)) {
            val request = shadowOf(activity).lastRequestedPermission
            if (request != null && request !== answered) {
                answered = request
                val denied = IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED }
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied)
            }
            looper.idleFor(Duration.ofMillis(100))
            Thread.sleep(5)
            steps++
        }
        println("Wait screen " + (if (isWaiting(activity)) "still shown" else "gone") + " after ${steps * 100} ms")
        printView(activity.window.decorView, "")
        server.stop()
    }

    private fun isWaiting(activity: MainActivity): Boolean {
        val wait = activity.findViewById<View>(R.id.wait_screen) ?: return true
        return wait.isShown
    }

    private fun printView(view: View, indent: String) {
        if (view.visibility != View.VISIBLE) return
        val id = if (view.id != View.NO_ID && view.id ushr 24 != 0) " #" + view.resources.getResourceEntryName(view.id) else ""
        val text = if (view is TextView && view.text.isNotEmpty()) " \"" + view.text + "\"" else ""
        println(indent + view.javaClass.simpleName + id + text)
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                printView(view.getChildAt(i), "$indent  ")
            }
        }
    }
}
