package yo.lib.mp.model.options

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import time.TimeUtils
import yo.lib.mp.model.LocalServerRule
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.database.MpOptionsDatabaseAccess

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class OptionsTest {
    @get:Rule
    val local = LocalServerRule()

    @Test
    fun optionsWrittenAreReadBackAfterARestart() {
        val options = Options()
        local.run(checkNotNull(options.loadTask))
        GeneralOptions.keepScreenOn = true
        SoundOptions.volume = 0.25f
        options.apply()
        // Changed in memory only: a restart must bring back the saved values.
        GeneralOptions.keepScreenOn = false
        SoundOptions.volume = 1f

        YoModel.options = Options()
        local.run(checkNotNull(YoModel.options.loadTask))
        assertTrue(GeneralOptions.keepScreenOn)
        assertEquals(0.25f, SoundOptions.volume, 0f)
    }

    /**
     * A guide or button marks its feature seen (RadarButton.onClick, TooltipGuide) and applies
     * nothing after: the mark must still be there after a restart.
     */
    @Test
    fun aFeatureSeenIsStillSeenAfterARestart() {
        YoModel.options = Options()
        local.run(checkNotNull(YoModel.options.loadTask))
        GeneralOptions.markFeatureSeen("radarButton")

        YoModel.options = Options()
        local.run(checkNotNull(YoModel.options.loadTask))
        assertTrue(GeneralOptions.wasFeatureSeen("radarButton"))
    }

    /**
     * A guide shown counts it (RadarButtonGuide.doFinish) so that it comes back only at the 2nd,
     * 4th, 8th... check (MathUtils2.isRemindDue): the count must outlive a restart.
     */
    @Test
    fun aGuidesRemindCountIsKeptAfterARestart() {
        YoModel.options = Options()
        local.run(checkNotNull(YoModel.options.loadTask))
        val count = GeneralOptions.radarButtonGuideRemindCounter + 1
        GeneralOptions.radarButtonGuideRemindCounter = count

        YoModel.options = Options()
        local.run(checkNotNull(YoModel.options.loadTask))
        assertEquals(count, GeneralOptions.radarButtonGuideRemindCounter)
    }

    /**
     * A landscape picked in the organizer (AppWindow.handleLandscapeOrganizerResult) ends the landscape discovery guide
     * (LandscapeDiscoveryGuide.shouldShow) for good.
     */
    @Test
    fun aLandscapeSelectedIsRememberedAfterARestart() {
        YoModel.options = Options()
        local.run(checkNotNull(YoModel.options.loadTask))
        GeneralOptions.setWasAnyLandscapeSelected(true)

        YoModel.options = Options()
        local.run(checkNotNull(YoModel.options.loadTask))
        assertTrue(GeneralOptions.wasAnyLandscapeSelected)
    }

    /**
     * The clock correction that a weather answer's server time gave (WeatherResponseMonitor,
     * 'stored in options so it survives a restart') is the restarted app's clock's too.
     */
    @Test
    fun theClockCorrectionIsKeptAfterARestart() {
        YoModel.options = Options()
        local.run(checkNotNull(YoModel.options.loadTask))
        GeneralOptions.gmtCorrectionMinutes = 60
        YoModel.options.apply()
        try {
            // The restarted process's clock has no correction until it reads the options.
            TimeUtils.setGmtCorrection(0)
            YoModel.options = Options()
            local.run(checkNotNull(YoModel.options.loadTask))
            assertEquals(60, TimeUtils.getGmtCorrection())
        } finally {
            GeneralOptions.gmtCorrectionMinutes = 0
            YoModel.options.apply()
            TimeUtils.setGmtCorrection(0)
        }
    }

    @Test
    fun anOlderInstallsLocationsListBecomesLocationRows() {
        val db = MpOptionsDatabaseAccess.INSTANCE.db
        db.jsonMapQueries.insertJsonMap("options", """{"locations":{"location":[{"server":{"id":"2643743","name":"London"}}]}}""")
        local.run(checkNotNull(Options().loadTask))
        assertEquals(1, db.locationQueries.get("gn:2643743").executeAsList().size)
    }

    @Test
    fun anOlderInstallsLocationsWithInvalidIdsAreSkipped() {
        val db = MpOptionsDatabaseAccess.INSTANCE.db
        db.jsonMapQueries.insertJsonMap("options", """{"locations":{"location":[{"server":{"id":"bad id"}},{"server":{"id":""}},{"server":{"id":"2988507","name":"Paris"}}]}}""")
        local.run(checkNotNull(Options().loadTask))
        val ids = db.locationQueries.getAll().executeAsList().map { it.locationId }
        assertTrue("gn:2988507" in ids)
        assertEquals(ids.filter { it.startsWith("gn:") }, ids)
    }

    /**
     * An older install kept the Random landscape's state in its location manager; the upgrade
     * (SaveRandomSeedTask) moves it to the landscape options, where "#random" is read from.
     */
    @Test
    fun anOlderInstallsRandomLandscapeIsStillTheOneShown() {
        val db = MpOptionsDatabaseAccess.INSTANCE.db
        val rows = listOf("options", "landscape").associateWith { db.jsonMapQueries.getJsonMap(it).executeAsOneOrNull()?.json }
        val shown = "http://landscape.yowindow.com/l/101"
        db.jsonMapQueries.insertJsonMap("options", """{"general":{"installVersion":"1.5","installVersionCode":1100},"locationManager":{"random":{"currentId":"$shown","counter":3}}}""")
        try {
            local.run(checkNotNull(Options().loadTask))
            YoModel.landscapeRepo.readOptionsJson()
            YoModel.landscapeManager.readJson()
            assertEquals(shown, YoModel.landscapeManager.resolveLandscapeId("#random"))
            assertEquals(3, YoModel.landscapeManager.randomController.counter)
        } finally {
            // The process's later tests start from the stored options they had.
            for ((id, json) in rows) if (json == null) db.jsonMapQueries.deleteJsonMap(id) else db.jsonMapQueries.insertJsonMap(id, json)
            YoModel.landscapeRepo.readOptionsJson()
            YoModel.landscapeManager.readJson()
        }
    }
}
