package yo.activity

import android.content.Intent
import android.content.pm.PackageManager
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.os.Handler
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
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowGLES20
import org.robolectric.shadows.ShadowSurfaceView
import org.robolectric.shadows.ShadowLog
import yo.app.R
import yo.lib.mp.model.options.GeneralSettings
import yo.lib.mp.model.server.LocalServer
import java.time.Duration

/**
 * There is no GPU thread here: the GL surface's renderer is created, sized (1080x1920) and drawn
 * on the main looper, a frame each 50 ms, and its queued events run there.
 */
@Implements(GLSurfaceView::class)
class MainThreadGlSurface : ShadowSurfaceView() {
    private val main = Handler(Looper.getMainLooper())

    @Implementation
    protected fun setRenderer(renderer: GLSurfaceView.Renderer) {
        main.post {
            renderer.onSurfaceCreated(null, null)
            renderer.onSurfaceChanged(null, 1080, 1920)
            drawFrame(renderer)
        }
    }

    private fun drawFrame(renderer: GLSurfaceView.Renderer) {
        renderer.onDrawFrame(null)
        main.postDelayed({ drawFrame(renderer) }, 50)
    }

    @Implementation
    protected fun setRenderMode(mode: Int) {}

    @Implementation
    protected fun requestRender() {}

    @Implementation
    protected fun onPause() {}

    @Implementation
    protected fun onResume() {}

    @Implementation
    protected fun queueEvent(r: Runnable) {
        main.post(r)
    }
}

/**
 * A plain OpenGL ES 3 device without extensions, textures up to 4096 pixels.
 */
@Implements(GLES20::class)
class Es3Gles : ShadowGLES20() {
    companion object {
        @JvmStatic
        @Implementation
        fun glGetString(name: Int): String = if (name == GLES20.GL_VERSION) "OpenGL ES 3.0" else ""

        @JvmStatic
        @Implementation
        fun glGetIntegerv(name: Int, params: IntArray, offset: Int) {
            if (name == GLES20.GL_MAX_TEXTURE_SIZE) params[offset] = 4096
        }
    }
}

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
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        val activity = controller.get()
        val looper = shadowOf(Looper.getMainLooper())
        println("Wait screen " + (if (activity.findViewById<View>(R.id.wait_screen)?.isShown == true) "shown" else "not shown"))
        var steps = 0
        var answered: Any? = null
        while (steps < 600 && isWaiting(activity)) {
            MainScreenRun.declineOnboarding(activity)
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
        controller.pause().stop().destroy()
        looper.idleFor(Duration.ofMillis(100))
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
