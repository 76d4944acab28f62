/*
 * Exercises the main screen's HUD end to end. start launches MainActivity as from the launcher and
 * declines onboarding until the wait screen is gone. Each test then acts through synthetic touch
 * events on the MainSurfaceView and checks the moment, the HUD and option state, menus, dialogs
 * and started activities. Controls are found by walking the GL stage's display tree (findAll,
 * find) and hit at the centre of their global rectangle (rectOf, tap). idle advances the main
 * looper in 100 ms steps with short real sleeps, and opened keeps side activities so stop can
 * destroy them before the main one.
 */
package app.tablet

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.res.Configuration
import android.content.pm.PackageManager
import android.os.Looper
import android.os.SystemClock
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.WindowInsets
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.TwoStatePreference
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.PopupWindow
import app.guide2.HudSwipeGuide
import app.guide2.RadarButtonGuide
import app.main.MainActivityIntents
import app.main.MainFragment
import app.main.OverflowMenuController
import app.timebar.TimeBar
import app.ui.button.BaseController
import app.ui.button.PressButton
import app.inspector.PhoneInspector
import app.weather.panel.WeatherStatePanel
import graphics.sprite.TextField
import header.HeaderLocationButton
import header.HeaderView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import landscape2.LandscapeStage
import rs.lib.mp.gl.ui.AlphaSkin
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.Rect2
import rs.lib.mp.pixi.Sprite2
import rs.lib.mp.ui.Tooltip
import surface.MainSurfaceView
import weather.ui.DayTile
import yo.activity.Es3Gles
import yo.activity.MainActivity
import yo.activity.MainScreenRun
import yo.activity.MainThreadGlSurface
import yo.app.R
import yo.lib.mp.model.LocalServerRule
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfoLoadTask
import yo.lib.mp.model.location.LocationInfoRequest
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.options.UiOptions
import yo.lib.mp.model.ui.AndroidImages
import yo.location.ui.mp.properties.LocationPropertiesActivity
import yo.location.ui.mp.search.LocationSearchFragment
import java.time.Duration

/**
 * The main screen's HUD as a user reaches it: touches on the surface where each control shows.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MainThreadGlSurface::class, Es3Gles::class])
class MainScreenHudTest {
    /**
     * Local server standing in for the weather and location services; tests read its weather
     * request counts and add paths for it to fail.
     */
    @get:Rule
    val local = LocalServerRule()

    /**
     * Built in start and torn down in stop; every getter below goes through it, so they hold only
     * between those two.
     */
    private lateinit var controller: ActivityController<MainActivity>
    /**
     * Activities a test opens beside the main one; stop destroys each before the main activity.
     */
    private val opened = ArrayList<ActivityController<*>>()
    private val activity get() = controller.get()
    /**
     * Looked up again on every access, so after a recreate or configuration change it reads the
     * current activity's fragment.
     */
    private val fragment get() = activity.supportFragmentManager.findFragmentById(R.id.dock) as MainFragment
    private val stage get() = surface().renderer.stage
    /**
     * The scene's current moment, read afresh each time so it follows a replaced fragment.
     */
    private val moment get() = fragment.mainController.sceneModel.momentModel.moment

    @Before
    fun start() {
        // setup takes the activity through create, start, resume and visible in one call.
        controller = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup()
        var steps = 0
        // Loops while the wait screen is shown or not yet in the layout (null compares unequal to
        // false), for at most 600 rounds of 100 ms looper time. Onboarding is declined on every
        // round in case it has appeared.
        while (steps < 600 && activity.findViewById<View>(R.id.wait_screen)?.isShown != false) {
            MainScreenRun.declineOnboarding(activity)
            idle(100)
            steps++
        }
        // Two more seconds let the screen settle after the wait screen hides.
        idle(2000)
    }

    @After
    fun stop() {
        // Side activities go first, then the main one, and the looper runs briefly so that
        // teardown tasks execute.
        for (c in opened) c.pause().stop().destroy()
        controller.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }

    @Test
    fun fullScreenInTheSettingsHidesTheSystemBarsOverTheMainScreen() {
        // openSettings is expected to start SettingsActivity for a result. Robolectric only
        // records started activities, so its intent is taken from the shadow and the activity is
        // built by hand.
        fragment.openSettings()
        val settings = Robolectric.buildActivity(yo.host.ui.options.SettingsActivity::class.java, shadowOf(activity).nextStartedActivityForResult.intent)
        opened.add(settings)
        // Pausing the main activity here and resuming it after settings pause mirrors going to
        // settings and back, which gives the resume a chance to apply the changed option.
        controller.pause()
        settings.setup()
        val preferences = settings.get().supportFragmentManager.fragments.first { it is PreferenceFragmentCompat } as PreferenceFragmentCompat
        preferences.findPreference<TwoStatePreference>("full_screen")!!.performClick()
        settings.pause()
        controller.resume()
        idle(300)
        // With full screen turned on, the decor view's insets must report the status bars as
        // hidden.
        assertFalse(activity.window.decorView.rootWindowInsets.isVisible(WindowInsets.Type.statusBars()))
    }

    @Test
    fun theHomesLandscapeIsLoadedOnceAtStart() {
        // the nest shows the landscape the window's preload loaded: no second load follows it
        assertEquals(1, ShadowLog.getLogsForTag("yo").count { it.msg.contains("landscape load time") })
    }

    @Test
    fun theWaitScreenIsGoneOnceTheStartsLandscapeIsThere() {
        val screen = fragment.win.glView.waitScreenController.screen
        // The assertion after idleUntil fails the test if the wait ended while the screen was
        // still visible.
        MainScreenRun.idleUntil { !screen.isVisible }
        assertFalse(screen.isVisible)
    }

    @Test
    @Config(qualifiers = "xxxhdpi")
    fun whileTheTimeIsLiveTheLiveButtonHidesPastTheLeftEdge() {
        assertTrue(moment.isLive())
        // At xxxhdpi the live button's right edge (x + width) must lie at or left of 0, wholly off
        // screen; the message shows the edge that was found.
        val live = rectOf(find { it is PressButton && it.name == "yo-live-button" })
        assertTrue("${live.x + live.width}", live.x + live.width <= 0f)
    }

    @Test
    fun timeBarDragAndLandscapeSwipeMoveTheTimeAndLiveBringsItBack() {
        val bar = rectOf(find { it is TimeBar })
        // A horizontal drag along the time bar's middle, from 100 to 700 px past its left, moves
        // the time off live.
        drag(bar.x + 100f, bar.y + bar.height / 2, bar.x + 700f, bar.y + bar.height / 2)
        assertFalse(moment.isLive())
        tap(find { it is PressButton && it.name == "yo-live-button" })
        assertTrue(moment.isLive())

        // A 500 px horizontal drag over the landscape area is also expected to leave live.
        drag(300f, 1200f, 800f, 1200f)
        assertFalse(moment.isLive())
    }

    @Test
    fun theTimeBarsMomentStaysAfterATurnOfTheScreen() {
        val bar = rectOf(find { it is TimeBar })
        drag(bar.x + 100f, bar.y + bar.height / 2, bar.x + 700f, bar.y + bar.height / 2)
        // The local time the drag set, compared again after the turn.
        val moved = moment.getLocalTimeMs()
        // A copy of the current configuration turned to landscape, with width and height in dp
        // swapped as a rotated device reports them.
        val turned = Configuration(activity.resources.configuration)
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE
        turned.screenWidthDp = activity.resources.configuration.screenHeightDp
        turned.screenHeightDp = activity.resources.configuration.screenWidthDp
        controller.configurationChange(turned)
        // The configuration change recreates the activity, so the fragment is looked up anew and
        // may be null for a while; the wait ends once the new fragment reports the app ready.
        MainScreenRun.idleUntil { (activity.supportFragmentManager.findFragmentById(R.id.dock) as MainFragment?)?.isAppReady() == true }
        assertFalse(moment.isLive())
        assertEquals(moved, moment.getLocalTimeMs())
    }

    @Test
    fun aTurnOfTheScreenLaysTheLandscapeOutAcross() {
        controller.configurationChange(Configuration(activity.resources.configuration).apply { orientation = Configuration.ORIENTATION_LANDSCAPE })
        // the GL surface is sized anew for the turned screen
        surface().renderer.onSurfaceChanged(null, 1920, 1080)
        idle(1000)
        assertFalse(stage.isPortrait)
        assertTrue(fragment.win.isLandscapeLoaded)
    }

    @Test
    fun aMainScreenMadeAgainLeavesNoHudOfTheOneBefore() {
        // Kept from before recreate, because fragment afterwards resolves to the new activity's
        // screen.
        val before = fragment.win.glView.screen
        controller.recreate()
        MainScreenRun.idleUntil { (activity.supportFragmentManager.findFragmentById(R.id.dock) as MainFragment?)?.isAppReady() == true }
        // the screen before lets its HUD and its landscape go with it
        assertTrue(before.isDisposed)
        assertTrue(before.landscape.isDisposed)
    }

    @Test
    fun aFingersSwipeOnTheLandscapeMovesTheTime() {
        // a finger on a touch screen, as the device reports it
        drag(300f, 1200f, 800f, 1200f, MotionEvent.TOOL_TYPE_FINGER)
        assertFalse(moment.isLive())
    }

    @Test
    fun aDoubleTapOnTheLandscapeBringsTheTimeBackToLive() {
        // A drag first moves the time off live, so the double tap has something to bring back.
        drag(300f, 1200f, 800f, 1200f)
        assertFalse(moment.isLive())
        // two taps, their touches 200 ms apart
        for (i in 0..1) {
            touch(MotionEvent.ACTION_DOWN, 540f, 1200f)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(80))
            touch(MotionEvent.ACTION_UP, 540f, 1200f)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(120))
        }
        assertTrue(moment.isLive())
    }

    @Test
    fun aLandscapeSwipeBackPastNowReturnsToLiveAsTheTimeBarDoes() {
        // A 200 px drag right leaves live. The 600 px drag left then goes back past now, which the
        // test expects to end at live.
        drag(300f, 1200f, 500f, 1200f)
        assertFalse(moment.isLive())
        drag(800f, 1300f, 200f, 1300f)
        assertTrue(moment.isLive())
    }

    @Test
    fun pullDownOnTheLandscapeDownloadsTheWeather() {
        // A missing count reads as 0, so the +1 check also holds when no current-weather request
        // has been made yet.
        val before = local.server.weatherRequestCounts["current"] ?: 0
        // a manual update takes a record downloaded more than 5 s before
        Thread.sleep(5100)
        // A 600 px downward pull starting at y 500.
        drag(540f, 500f, 540f, 1100f)
        idle(3000)
        assertEquals(before + 1, local.server.weatherRequestCounts["current"])
    }

    @Test
    fun aSwipeUpOnTheLandscapeHidesTheHudAndASwipeDownShowsItAgain() {
        val hud = fragment.win.glView.screen.hud
        // A 600 px swipe up and then a 600 px swipe down; both are also expected to be recorded in
        // GeneralOptions.
        drag(540f, 1300f, 540f, 700f)
        assertFalse(hud.isExpanded())
        assertFalse(UiOptions.hud.isVisible)
        drag(540f, 500f, 540f, 1100f)
        assertTrue(hud.isExpanded())
        assertTrue(UiOptions.hud.isVisible)
        assertTrue(GeneralOptions.wasHudSwipedUp && GeneralOptions.wasHudSwipedDown)
    }

    @Test
    fun theHudSwipeTutorialHintsTheSwipeNotYetDoneAndCompletesOnceBothAreDone() {
        val host = fragment.win.guideHost
        host.startGuide2(HudSwipeGuide(host).also { it.launchRequested = true })
        idle(500)
        // The first hint asks for the swipe up. After it, only the swipe down is hinted, and doing
        // that completes the tutorial and removes its hint.
        assertTrue(hint("Swipe up to hide weather information"))
        drag(540f, 1300f, 540f, 700f)
        assertTrue(hint("Swipe down to reveal weather information"))
        assertFalse(GeneralOptions.isTutorialSwipeDownComplete)
        drag(540f, 500f, 540f, 1100f)
        assertTrue(GeneralOptions.isTutorialSwipeDownComplete)
        assertFalse(hint("Swipe down to reveal weather information"))
    }

    @Test
    fun theRadarButtonsTooltipLeftAloneClosesAfterItsTimeUnseen() {
        val host = fragment.win.guideHost
        val guide = RadarButtonGuide(host).also { it.launchRequested = true }
        host.startGuide2(guide)
        idle(1000)
        assertTrue(findAll { it is Tooltip && it.isWorldVisible }.isNotEmpty())
        // The tooltip is left alone past its ten seconds.
        idle(11000)
        assertTrue(findAll { it is Tooltip && it.isWorldVisible }.isEmpty())
        assertFalse(guide.active)
        // Closing on time-out leaves the radar button feature marked as not seen.
        assertFalse(GeneralOptions.wasFeatureSeen("radarButton"))
    }

    /**
     * True when any world-visible text field on the stage shows exactly text.
     */
    private fun hint(text: String) = findAll { it is TextField && it.isWorldVisible && it.text == text }.isNotEmpty()

    @Test
    fun tuesdaysTileShowsTuesday() {
        // Uses only visible tiles. It picks the first non-today tile whose localTime falls on a
        // Tuesday when read at a zero offset, that is, taking the epoch value as the local clock
        // reading.
        val tiles = findAll { it is DayTile && it.isVisible }.map { it as DayTile }
        val tuesday = tiles.first { !it.todayMode && java.time.Instant.ofEpochMilli(it.getMoment().localTime).atOffset(java.time.ZoneOffset.UTC).dayOfWeek == java.time.DayOfWeek.TUESDAY }
        tap(tuesday)
        assertFalse(moment.isLive())
        // The tap moves the moment off live onto the tile's local day.
        assertEquals(tuesday.getMoment().localDay, moment.localDay)
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    fun theHalfShownTileTappedScrollsTheLastDayToTheRightEdge() {
        val tiles = findAll { it is DayTile }.map { it as DayTile }
        // The tile that straddles the stage's right edge: it starts left of that edge and ends
        // right of it.
        val half = rectOf(tiles.first { rectOf(it).let { r -> r.x < stage.width && r.x + r.width > stage.width } })
        // DOWN and UP at one point, with no time between, make a tap 20 px inside the half tile's
        // left edge, halfway down.
        touch(MotionEvent.ACTION_DOWN, half.x + 20f, half.y + half.height / 2)
        touch(MotionEvent.ACTION_UP, half.x + 20f, half.y + half.height / 2)
        idle(1000)
        val last = rectOf(tiles.last())
        // Within 1 px, the last tile's right edge must meet the stage's right edge after the
        // scroll.
        assertEquals(stage.width, last.x + last.width, 1f)
    }

    @Test
    fun theHeadersPlaceTitleHeldDownShowsItsPressedBackground() {
        val title = find { it is HeaderLocationButton } as HeaderLocationButton
        val r = rectOf(title)
        touch(MotionEvent.ACTION_DOWN, r.x + r.width / 2, r.y + r.height / 2)
        idle(100)
        val skin = title.getSkin() as? AlphaSkin
        // The pressed state shows as a body alpha above 0. A missing skin or body counts as 0 and
        // fails, and the message carries the alpha found.
        assertTrue("${skin?.body?.alpha}", (skin?.body?.alpha ?: 0f) > 0f)
    }

    @Test
    fun moreButtonOpensTheMenuWithIconsAndItsItemsStartTheirScreens() {
        // Declares live wallpaper support on the shadow package manager before the menu is opened.
        shadowOf(activity.packageManager).setSystemFeature(PackageManager.FEATURE_LIVE_WALLPAPER, true)
        val before = local.server.weatherRequestCounts["current"] ?: 0
        Thread.sleep(5100)
        val items = openMenu()
        // Every item that has an icon must resolve it to a nonzero image id; the item's id is the
        // failure message.
        for (item in items) if (item.icon != null) assertNotEquals(item.id, 0, AndroidImages.get(item.icon!!))
        // The start location offers no chat item.
        assertFalse(items.any { it.action == "chat" })
        // Refresh lives in the popup's own view, not in its list, so it is clicked directly. It
        // must cause exactly one current-weather request, which the 5 s sleep above allows.
        popup()!!.contentView.findViewById<View>(R.id.refresh).performClick()
        idle(3000)
        assertEquals(before + 1, local.server.weatherRequestCounts["current"])

        click("settings")
        assertEquals("yo.host.ui.options.SettingsActivity", shadowOf(activity).nextStartedActivity.component!!.className)
        click("radar")
        assertEquals("yo.radar.RadarActivity", shadowOf(activity).nextStartedActivity.component!!.className)
        click("wallpaper")
        // Nothing here previews a live wallpaper, so the system's chooser of them is asked for.
        assertEquals("android.service.wallpaper.LIVE_WALLPAPER_CHOOSER", shadowOf(activity).nextStartedActivity.action)
        click("share")
        val share = ShadowDialog.getLatestDialog()
        assertTrue(share.isShowing)
        share.dismiss()
        click("help")
        val help = ShadowDialog.getLatestDialog()
        // Share and help each open a dialog of their own.
        assertNotSame(share, help)
        assertTrue(help.isShowing)
        help.dismiss()
        // the chat is offered where the city has one
        show("gn:524901")
        click("chat")
        // The chat is started through the application, so it is read from the application's shadow
        // and not the activity's.
        assertEquals("https://t.me/joinchat/CHAT_INVITE_1", shadowOf(activity.application).nextStartedActivity.dataString)
        click("landscape")
        // The landscape item shows the organizer inside the main fragment.
        assertTrue(fragment.childFragmentManager.findFragmentById(R.id.landscape_organizer_container)!!.isVisible)
    }

    /**
     * Opens the menu's surprise list, clicks the entry whose label ends in "Football", and then
     * gives the game a second to start.
     */
    private fun pickFootball() {
        openMenu()
        popup()!!.contentView.findViewById<View>(R.id.surprise).performClick()
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        val list = dialog.listView
        // The first adapter position whose item text ends with Football; first throws if there is
        // none.
        val football = (0 until list.adapter.count).first { list.adapter.getItem(it).toString().endsWith("Football") }
        list.performItemClick(list.adapter.getView(football, null, list), football, football.toLong())
        idle(1000)
    }

    @Test
    fun theMenusSurprisesOfferFootballAndItsPickStartsTheGame() {
        pickFootball()
        assertTrue(fragment.mainController.gameController.game is app.football.FootballScreen)
    }

    @Test
    fun aSecondBackWhileTheFootballGameLeavesKeepsTheApp() {
        pickFootball()
        // Two back presses, each a DOWN and UP pair with 100 ms of looper time after it. The game
        // is expected to close while the activity keeps running.
        for (i in 0 until 2) {
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
            idle(100)
        }
        MainScreenRun.idleUntil { fragment.mainController.gameController.game == null }
        assertFalse(activity.isFinishing)
        assertEquals(null, fragment.mainController.gameController.game)
    }

    @Test
    fun theFootballGameLeftWhileItsGoalShowsKeepsTheAppRunning() {
        pickFootball()
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        MainScreenRun.idleUntil { fragment.mainController.gameController.game == null }
        assertFalse(activity.isFinishing)
        assertEquals(null, fragment.mainController.gameController.game)
        // the start's "Score 100 points" shows for 5 s of the frames' (wall-clock) time
        val end = System.currentTimeMillis() + 6000
        while (System.currentTimeMillis() < end) idle(100)
        assertTrue(fragment.win.glView.screen.hud.isVisible)
    }

    @Test
    fun theMenusFiestaSendsTheVillagesBalloonsUp() {
        openMenu()
        popup()!!.contentView.findViewById<View>(R.id.surprise).performClick()
        val list = (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).listView
        val fiesta = (0 until list.adapter.count).first { list.adapter.getItem(it).toString().endsWith("Fiesta") }
        list.performItemClick(list.adapter.getView(fiesta, null, list), fiesta, fiesta.toLong())
        idle(1000)
        // The fiesta is expected to put exactly 12 fiesta balloons on the stage.
        assertEquals(12, findAll { it is app.balloon.Balloon && it.isFiestaBalloon }.size)
    }

    @Test
    fun theLandscapeButtonsTapIsRecordedAndOpensTheOrganizer() {
        tap(find { it is LandscapeButton })
        idle(1000)
        assertTrue(GeneralOptions.wasLandscapeButtonTapped)
        assertTrue(fragment.childFragmentManager.findFragmentById(R.id.landscape_organizer_container)!!.isVisible)
    }

    @Test
    fun theMenusRateClickIsKeptOverARestart() {
        // click opens the menu first if no popup exists yet.
        click("rate")
        // The user closes the stars without picking.
        ShadowDialog.getLatestDialog().dismiss()
        idle(500)
        // The restarted app reads the stored options: the menu keeps its Rate item for 30 days.
        YoModel.options.readRootJson(YoModel.options.readStoredJson())
        assertFalse(GeneralOptions.isRateClickedExpired)
    }

    @Test
    fun theLandscapeActionsButtonsChoiceIsKeptOverARestart() {
        tap(find { it is LandscapeActionsButton && it.isVisible })
        assertTrue(UiOptions.areLandscapeActionsVisible)
        // The restarted app reads the stored options.
        YoModel.options.readRootJson(YoModel.options.readStoredJson())
        assertTrue(UiOptions.areLandscapeActionsVisible)
        // The option is stored, so it is turned back off after the check.
        UiOptions.areLandscapeActionsVisible = false
    }

    @Test
    fun moreButtonOpensTheMenuWhileThePickedLocationsServerLandscapeIsYetToLoad() {
        // London shows the server's landscape 1717, which the window opens only after the switch
        controller.newIntent(MainActivityIntents.createWeatherIntent(activity, "gn:2643743", null, null))
        // Passes if the menu opens, since openMenu asserts that its popup is showing.
        openMenu()
    }

    @Test
    fun theLandscapePlaysAgainOnceTheMenuAndTheShareItOpenedAreClosed() {
        click("share")
        // Picks the share dialog's first entry, waits for it to start an activity, then answers
        // that activity with RESULT_OK.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        var steps = 0
        // steps++ < 100 caps the wait at 100 rounds of 100 ms.
        while (steps++ < 100 && shadowOf(activity).peekNextStartedActivity() == null) idle(100)
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivity, Activity.RESULT_OK, null)
        idle(500)
        assertTrue(fragment.mainController.glView.landscapeHost.landscape.isPlay())
    }

    @Test
    fun propertiesOpenForThePickedLocationAndARenameShowsInTheHeader() {
        show("gn:1850147")
        tap(find { it is HeaderLocationButton })
        var steps = 0
        // Waits, for at most 100 rounds, until a search fragment exists and has its view.
        while (steps++ < 100 && fragment.childFragmentManager.fragments.none { it is LocationSearchFragment && it.view != null }) idle(100)
        val search = fragment.childFragmentManager.fragments.first { it is LocationSearchFragment } as LocationSearchFragment
        // Menu item 2 on the location's row is expected to start its properties activity, whose
        // intent carries the id.
        search.viewModel.onMenuItemSelected(2, search.viewModel.items.value.first { it.locationId == "gn:1850147" })
        val props = shadowOf(activity).nextStartedActivity
        assertEquals("gn:1850147", props.getStringExtra("extra_location_id"))
        val properties = open(LocationPropertiesActivity::class.java, props)
        // Sets the place as home and then renames it; the new name is expected among the header's
        // visible texts.
        shadowOf(properties).clickMenuItem(R.id.set_as_home)
        idle(500)
        shadowOf(properties).clickMenuItem(R.id.rename)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        (shadowOf(dialog).view as EditText).setText("Edo")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle(1000)
        val header = find { it is HeaderLocationButton }
        // Only visible text fields inside the header button's subtree count.
        assertTrue(findAll { it is TextField && it.isWorldVisible && DisplayUtil.isDescendantOf(header, it) }.any { (it as TextField).text == "Edo" })
    }

    @Test
    fun theShownPlaceSetAsHomeIsShownAsTheHome() {
        show("gn:2775220")
        tap(find { it is HeaderLocationButton })
        var steps = 0
        while (steps++ < 100 && fragment.childFragmentManager.fragments.none { it is LocationSearchFragment && it.view != null }) idle(100)
        val search = fragment.childFragmentManager.fragments.first { it is LocationSearchFragment } as LocationSearchFragment
        search.viewModel.onMenuItemSelected(2, search.viewModel.items.value.first { it.locationId == "gn:2775220" })
        val properties = open(LocationPropertiesActivity::class.java, shadowOf(activity).nextStartedActivity)
        shadowOf(properties).clickMenuItem(R.id.set_as_home)
        idle(1000)
        // Once the shown place is home, the report-weather button is expected to be visible.
        assertTrue(find { it is ReportWeatherButton }.isVisible)
    }

    @Test
    fun aTapOnNoWeatherShowsTheError() {
        // Weather requests fail from here on, so the shown location has no weather.
        local.server.failingPaths.add("/weather")
        show("gn:2988507")
        val panel = rectOf(find { it is WeatherStatePanel })
        // on its label, left of the reload button
        touch(MotionEvent.ACTION_DOWN, panel.x + panel.height / 2, panel.y + panel.height / 2)
        touch(MotionEvent.ACTION_UP, panel.x + panel.height / 2, panel.y + panel.height / 2)
        idle(600)
        // The tap is expected to open an alert titled Error.
        assertEquals("Error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
    }

    @Test
    fun aSwipeOnTheOpenInspectorShowsItsNextPage() {
        val inspector = openTheInspectorAndSwipeToItsNextPage()
        // Pages count from 0, so 1 is the page after the first.
        assertEquals(1, inspector.getSwipeController().getCurrentPage())
    }

    @Test
    fun theInspectorsPageDotsShowTheCrumbArtTheShownPagesSelected() {
        val inspector = openTheInspectorAndSwipeToItsNextPage()
        val atlas = (stage as LandscapeStage).uiAtlas
        val dots = inspector.getPageIndicator().children.filter { it.isVisible }.map { (it as Sprite2).texture?.frame }
        val crumb = atlas.requireTexture("android-crumb").frame
        // Compares the frames of the visible dots with the expected ones: a plain crumb for page
        // 0, the selected crumb for page 1 (the page swiped to) and plain crumbs for the rest.
        assertEquals(listOf(crumb, atlas.requireTexture("android-crumb-selected").frame) + List(dots.size - 2) { crumb }, dots)
    }

    @Test
    fun theInspectorOpenedByItsBarPushesTheRoundButtonsBelowIt() {
        val folder = find { it is InspectorFolder } as InspectorFolder
        tap(folder.headerBar)
        val open = rectOf(folder)
        val button = rectOf(find { it is LandscapeButton })
        // The round button's top must lie at or below the bottom of the opened inspector.
        assertTrue("button at ${button.y}, inspector to ${open.y + open.height}", button.y >= open.y + open.height)
    }

    @Test
    fun anEditPanelMadeWhileTheLandscapeIsZoomedShowsItself() {
        val screen = fragment.win.glView.screen
        // The nest's transform is made active before the panel is built, and the panel must then
        // report itself visible.
        screen.landscapeNest.controller.setTransformActive(true)
        val panel = EditButtonsPanel(screen)
        assertTrue(panel.panelVisible)
        // Listeners are attached only after the visibility check.
        panel.attachListeners()
    }

    /**
     * Shows the location [id] as the app's weather intent does.
     */
    private fun show(id: String) {
        // The location's info is loaded through the local server before the weather intent is
        // sent.
        local.run(LocationInfoLoadTask(LocationInfoRequest(id).also { it.clientItem = "test" }))
        controller.newIntent(MainActivityIntents.createWeatherIntent(activity, id, null, null))
        // Waits up to 30 s of real time for the scene to resolve the id, then 3 s more of looper
        // time for it to settle.
        val deadline = System.currentTimeMillis() + 30_000
        while (fragment.mainController.sceneModel.location.mainResolvedId != id && System.currentTimeMillis() < deadline) idle(100)
        idle(3000)
    }

    private fun <T : android.app.Activity> open(type: Class<T>, intent: Intent): T {
        // Builds and sets up the activity, and records it so stop destroys it.
        val c = Robolectric.buildActivity(type, intent).setup()
        opened.add(c)
        idle(500)
        return c.get()
    }

    private fun openMenu(): List<app.host.MenuItem2> {
        // The overflow button: a visible PressButton named RsButtonTransparent whose parent is the
        // header, and which is not the back button.
        tap(find { it is PressButton && it.parent is HeaderView && it.isVisible && it.name == "RsButtonTransparent" && it !is header.BackButton })
        assertTrue(popup()!!.isShowing)
        return fragment.overflowMenuController.menuViewModel.items
    }

    private fun click(action: String) {
        if (popup() == null) openMenu()
        val list = popup()!!.contentView.findViewById<ListView>(R.id.overflow_menu_list)
        // The item's index in the view model, taken to match its row in the list; it is -1 when no
        // item has that action.
        val position = fragment.overflowMenuController.menuViewModel.items.indexOfFirst { it.action == action }
        list.performItemClick(list.adapter.getView(position, null, list), position, position.toLong())
        idle(1000)
    }

    private fun popup(): PopupWindow? {
        // Reads the controller's private popupWindow field by reflection; it is null until a popup
        // has been made.
        val field = OverflowMenuController::class.java.getDeclaredField("popupWindow")
        field.isAccessible = true
        return field.get(fragment.overflowMenuController) as PopupWindow?
    }

    /**
     * Rounds up to whole 100 ms steps, so 250 runs three steps (300 ms). The 3 ms real sleep in
     * each step lets work on other threads catch up.
     */
    private fun idle(ms: Long) {
        var t = 0L
        while (t < ms) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(3)
            t += 100
        }
    }

    private fun surface(): MainSurfaceView {
        // Depth-first search of the view tree for the first MainSurfaceView; the !! below throws
        // if there is none.
        fun walk(v: View): MainSurfaceView? {
            if (v is MainSurfaceView) return v
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))?.let { return it }
            return null
        }
        return walk(activity.window.decorView)!!
    }

    private fun findAll(p: (DisplayObject) -> Boolean): List<DisplayObject> {
        val out = ArrayList<DisplayObject>()
        fun walk(d: DisplayObject) {
            if (p(d)) out.add(d)
            // Iterates a copy of each child list, so children changing during the walk do not
            // disturb it.
            if (d is DisplayContainer) for (c in ArrayList(d.children)) walk(c)
        }
        walk(stage)
        return out
    }

    /**
     * The first match in depth-first order from the stage; it throws if nothing matches.
     */
    private fun find(p: (DisplayObject) -> Boolean) = findAll(p).first()

    private fun openTheInspectorAndSwipeToItsNextPage(): PhoneInspector {
        val folder = find { it is InspectorFolder } as InspectorFolder
        tap(folder.headerBar)
        val inspector = find { it is PhoneInspector } as PhoneInspector
        val r = rectOf(inspector)
        // Drags right to left, from 80% to 10% of the inspector's width across its middle, to
        // reach the next page.
        drag(r.x + r.width * 0.8f, r.y + r.height / 2, r.x + r.width * 0.1f, r.y + r.height / 2)
        return inspector
    }

    /**
     * Casts to BaseController for width and height and maps the local 0, 0, width, height box to
     * stage coordinates; any other display object throws a ClassCastException.
     */
    private fun rectOf(d: DisplayObject): Rect2 = d.rectLocalToGlobal(Rect2(0f, 0f, (d as BaseController).width, d.height))

    /**
     * DOWN time of the current gesture, reused by every later event until the next DOWN.
     */
    private var downTime = 0L

    private fun touch(action: Int, x: Float, y: Float, toolType: Int = MotionEvent.TOOL_TYPE_UNKNOWN) {
        val now = SystemClock.uptimeMillis()
        if (action == MotionEvent.ACTION_DOWN) downTime = now
        val pointer = MotionEvent.PointerProperties().also { it.id = 0; it.toolType = toolType }
        val coords = MotionEvent.PointerCoords().also { it.x = x; it.y = y; it.pressure = 1f; it.size = 1f }
        // A single-pointer event from a touchscreen source, with pressure and size 1 and the given
        // tool type.
        val e = MotionEvent.obtain(downTime, now, action, 1, arrayOf(pointer), arrayOf(coords), 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0)
        surface().dispatchTouchEvent(e)
        e.recycle()
    }

    private fun tap(d: DisplayObject) {
        val r = rectOf(d)
        touch(MotionEvent.ACTION_DOWN, r.x + r.width / 2, r.y + r.height / 2)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60))
        touch(MotionEvent.ACTION_UP, r.x + r.width / 2, r.y + r.height / 2)
        // The press is held 60 ms; then 600 ms of looper time let the tap take effect.
        idle(600)
    }

    private fun drag(x1: Float, y1: Float, x2: Float, y2: Float, toolType: Int = MotionEvent.TOOL_TYPE_UNKNOWN) {
        touch(MotionEvent.ACTION_DOWN, x1, y1, toolType)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        // Twenty moves at even fractions of the path, 30 ms apart: for x from 300 to 800 they land
        // at 325, 350, and so on up to 800.
        for (i in 1..20) {
            touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 20, y1 + (y2 - y1) * i / 20, toolType)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30))
        }
        touch(MotionEvent.ACTION_UP, x2, y2, toolType)
        idle(600)
    }
}
