package yo.lib.mp.model

import android.os.Looper
import org.robolectric.RuntimeEnvironment
import core.AppHolder
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.task.Task2
import yo.lib.mp.model.landscape.showcase.LandscapeShowcaseRepository
import yo.lib.mp.model.landscape.showcase.ShowcaseModel
import yo.lib.mp.model.options.GeneralSettings
import yo.lib.mp.model.server.LocalServer

/**
 * Starts the local server stand-in and points YoModel's root domain at it; [run] starts a task
 * and runs the main looper until it finishes.
 */
class LocalServerRule : ExternalResource() {
    lateinit var server: LocalServer
        private set

    override fun before() {
        AppHolder.attach(RuntimeEnvironment.getApplication())
        // The showcase an earlier test loaded from another server is dropped, in memory and stored.
        val field = LandscapeShowcaseRepository::class.java.getDeclaredField("showcaseModel")
        field.isAccessible = true
        field.set(YoModel.showcaseRepo, ShowcaseModel())
        val worker = Thread { YoModel.showcaseRepo.deleteShowcaseRecords() }
        worker.start()
        worker.join()
        server = LocalServer()
        server.start()
        GeneralSettings.setUserRootDomain(server.rootDomain)
    }

    override fun after() {
        server.stop()
        // A showcase load the app started ends (failing without its server) before the next test.
        val deadline = System.currentTimeMillis() + 10_000
        while (YoModel.showcaseRepo.isShowcaseLoading() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    fun run(task: Task2) {
        task.start()
        val deadline = System.currentTimeMillis() + 10_000
        while (!task.isFinished && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        check(task.isFinished) { "task did not finish: $task" }
    }
}
