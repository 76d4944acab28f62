package yo.activity

import android.content.Intent
import android.net.Uri
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.os.Handler
import android.os.Looper
import app.main.MainFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Assert.assertTrue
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
import yo.app.R
import yo.lib.mp.model.YoModel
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

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MainThreadGlSurface::class, Es3Gles::class])
class MainActivityTest {
    private val launcherIntent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
    private val server = LocalServer()

    @Before
    fun startServer() {
        server.start()
        GeneralSettings.setUserRootDomain(server.rootDomain)
    }

    @After
    fun stopServer() {
        server.stop()
    }

    @Test
    fun launcherIntentShowsMainFragment() {
        val activity = Robolectric.buildActivity(MainActivity::class.java, launcherIntent).setup().get()
        idleUntil { activity.supportFragmentManager.findFragmentById(R.id.dock) != null }
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.dock) is MainFragment)
    }

    @Test
    fun locationLinkSelectsLocation() {
        val controller = Robolectric.buildActivity(MainActivity::class.java, launcherIntent).setup()
        idleUntil { controller.get().supportFragmentManager.findFragmentById(R.id.dock) is MainFragment }
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("http://localhost/weather?location_id=gn:2643743"))
        controller.newIntent(link)
        idleUntil { YoModel.locationManager.selectedId == "gn:2643743" }
        assertEquals("gn:2643743", YoModel.locationManager.selectedId)
    }

    /**
     * Runs the main looper until the condition holds, for at most ten seconds of looper time.
     */
    private fun idleUntil(condition: () -> Boolean) {
        var steps = 0
        while (!condition() && steps < 200) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(5)
            steps++
        }
    }
}
