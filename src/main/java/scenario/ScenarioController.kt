/*
 * Owns the app window, the list of scenario scripts and the locale used by scenarios. Construction
 * applies the "ru" locale with metric units and posts a rename of the scene's location onto the
 * platform scheduler. rotateScenario cancels the running script and starts the next one, wrapping
 * around the array. loadWeatherJson reads canned weather JSON for scenarios and throws when the
 * read fails.
 */
package scenario

import script.Script
import java.io.IOException
import kotlinx.serialization.json.JsonObject
import window.AppWindow
import rs.lib.mp.file.JsonFileReader
import app.locale.LocaleManager
import core.Platform
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.Location

class ScenarioController(win: AppWindow) {

    val window = win

    /**
     * Built before the init block runs, so a scenario's constructor must not read loadedData.
     */
    private val scenarios = arrayOf<Script>(
        StationPromoScenario(this)
    )
    private var scenarioIndex = 0
    private var currentScenario: Script? = null
    var loadedData: LocaleManager.LocaleInfo

    /**
     * With one scenario, the index goes 0 to 1 on the first call. On the next call it wraps from 1
     * back to 0, which cancels that script and restarts it.
     */
    fun rotateScenario() {
        val scenario = currentScenario
        scenario?.cancel()
        if (scenarioIndex == scenarios.size) scenarioIndex = 0
        val script = scenarios[scenarioIndex]
        script.start()
        currentScenario = script
        scenarioIndex++
    }

    fun advanceScenario() {
        rotateScenario()
    }

    /**
     * An IOException is printed and then reported as a RuntimeException naming the path. A null
     * result from read is treated the same way.
     */
    fun loadWeatherJson(name: String): JsonObject {
        val path = "weather/$name.js"
        var result: JsonObject? = null
        try {
            result = JsonFileReader.read(path)
        } catch (e: IOException) {
            e.printStackTrace()
        }
        if (result == null) throw RuntimeException("json load error, path: $path")
        return result
    }

    companion object {
        /**
         * checkNotNull throws if the location has no mainInfo or the locale has no entry for the
         * key. The location manager is invalidated, then applied.
         */
        private fun applyLoadedName(location: Location, loadedData: LocaleManager.LocaleInfo) {
            val mainInfo = checkNotNull(location.mainInfo)
            mainInfo.name = checkNotNull(loadedData.localizedCityNames["10"])
            mainInfo.apply()

            val locationManager = YoModel.locationManager
            locationManager.invalidate()
            locationManager.apply()
        }
    }

    init {
        val sceneModel = win.sceneModel
        val location = sceneModel.location

        val locationId = location.resolvedId
        val loadedData = LocaleManager.findLocale("ru")
        // The rename runs later on the scheduler, while applyLocale below runs right away during
        // construction.
        Platform.scheduler.post { applyLoadedName(location, loadedData) }
        loadedData.unitSystemId = "metric"
        this@ScenarioController.loadedData = loadedData
        LocaleManager.applyLocale(loadedData)
    }

}
