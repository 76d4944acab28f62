/*
 * Checks WaitScreenController in two cases. While an added task runs the screen stays visible, and
 * once the task is done the screen hides and onFinishSignal fires once. A task added from
 * onFinishSignal shows the screen again. The main looper is idled after each step, so that work
 * the controller posts runs before the checks.
 */
package waitscreen

import android.app.Application
import android.os.Looper
import core.AppHolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.Stage
import rs.lib.mp.task.EmptyTask

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class WaitScreenControllerTest {
    /**
     * Kotlin runs init blocks and property initializers in declaration order, so the app is
     * attached before the renderer below is created.
     */
    init {
        AppHolder.attach(RuntimeEnvironment.getApplication())
    }

    private val renderer = MpPixiRenderer("test", object : Stage.StageFactory {
        override fun create(renderer: MpPixiRenderer) = Stage(renderer)
    })

    @Test
    fun screenStaysWhileTheTaskRunsAndHidesWhenItFinishes() {
        val controller = WaitScreenController(renderer)
        val screen = controller.screen
        renderer.stage.addChild(screen)
        var finished = 0
        controller.onFinishSignal.add { finished++ }

        val task = EmptyTask()
        controller.addTask(task, true)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(task.isRunning)
        assertTrue(screen.isVisible)
        assertTrue(controller.isRunning)

        // An EmptyTask keeps running until done is called, so the test decides when the wait ends.
        task.done()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(screen.isVisible)
        assertFalse(controller.isRunning)
        assertEquals(1, finished)
    }

    @Test
    fun aTaskAddedWhenTheHideEndsShowsTheScreenAgain() {
        val controller = WaitScreenController(renderer)
        val screen = controller.screen
        renderer.stage.addChild(screen)
        val second = EmptyTask()
        // Adding the second task from the finish listener makes the hide end with a task queued
        // again.
        controller.onFinishSignal.add { controller.addTask(second, false) }

        val first = EmptyTask()
        controller.addTask(first, true)
        shadowOf(Looper.getMainLooper()).idle()
        first.done()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(screen.isVisible)
    }
}
