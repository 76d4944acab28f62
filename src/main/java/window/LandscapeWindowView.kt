/*
 * Adapts a LandscapeController to the window's GL view. Construction sets the landscape context's
 * id, fit mode, display mode and starting parallax flag. attach and detach add and remove a
 * listener on the context's egg hunt model. Each model change is turned into a JSON string by that
 * listener and stored in the options on the platform thread. Option changes update the parallax
 * flag on the nest's own thread.
 */
package window

import app.ui.scheme.LandscapeGlView
import sensor.AccelerometerController
import landscape3.Landscape
import landscape3.LandscapeController
import landscape3.LandscapeNest
import landscapecontext.LandscapeContext
import build.BuildFlags
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.json.JsonHelper
import core.DebugFlags
import core.HostTask
import core.Platform
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.eggHunt.EggHuntModel
import yo.lib.mp.model.options.EggHuntOptions
import yo.lib.mp.model.options.GeneralOptions

class LandscapeWindowView(private val view: LandscapeGlView, host: LandscapeNest, landscapeContext: LandscapeContext) : LandscapeController(host, landscapeContext) {
    /**
     * Starts as a no-op, so the field always holds a callable value until setHandler replaces it.
     */
    private var handler: (String, Boolean) -> Unit = { _, _ ->
    }

    init {
        context.id = "Window"
        context.fitMode = "clip"
        context.displayMode = view.getDisplayMode()
        // Parallax starts on unless the build reports it unsupported; beforeOptionsApply later
        // sets it from the user option and the debug flag.
        context.isParallaxEnabled = !BuildFlags.isParallaxUnsupported()
    }

    private val saver: EggHuntSaver =
        EggHuntSaver(host)

    fun setHandler(handler: (String, Boolean) -> Unit) {
        this.handler = handler
    }

    override fun attach(landscape: Landscape) {
        super.attach(landscape)
        nest.setName("Window.host")
        // Registered after super.attach has run, and removed again in detach.
        context.eggHuntModel.onChange.add(saver)
    }

    override fun detach() {
        val model = context.eggHuntModel
        // Checked first, so removal happens only when the listener is actually registered.
        if (model.onChange.contains(saver)) {
            model.onChange.remove(saver)
        }
        super.detach()
    }

    override fun beforeOptionsApply() {
        // The flag is computed on the calling thread and only the assignment is posted to the
        // nest's thread. For example, parallax enabled with parallaxOff true gives false.
        val b = GeneralOptions.parallax.isEnabled && !DebugFlags.parallaxOff
        if (!BuildFlags.isParallaxUnsupported()) {
            nest.threadController.postRunnable(object : HostTask {
                override fun run() {
                    nest.context.isParallaxEnabled = b
                }
            })
        }
    }

    override fun getActiveLandscape(): AccelerometerController {
        return view.window.accelerometerController
    }


    // Persists the egg hunt state whenever the model reports a change
    internal class EggHuntSaver(private val host: LandscapeNest)  : ObjectEventListener<Any?> {
        override fun onEvent(event: Any?) {

            val context: LandscapeContext = host.context
            val model: EggHuntModel = context.eggHuntModel
            val map = LinkedHashMap<String, JsonElement>()
            // The model fills an ordered map, which is encoded once here, so only the finished
            // string crosses to the platform thread.
            model.writeJson(map)
            val json = JsonHelper.encodeToString(JsonObject(map))
            Platform.instance().post { storeJsonString(json) }
        }

        private fun storeJsonString(jsonString: String) {
            // The string is stored first and then applied.
            EggHuntOptions.jsonString = jsonString
            YoModel.options.apply()
        }

    }

}
