/*
 * Shows the selected location's title, temperature and weather icon stacked in the upper half,
 * with status text and a button pinned to the bottom. The page owns a private Location and
 * MomentModel. onShow enables the model and subscribes to both change signals, and onHide undoes
 * that. Each location event refreshes the title and each model event refreshes the weather;
 * weather refreshes call invalidate so layout restacks the rows. selectLocation refreshes both
 * once the selection task runs, and doDispose disposes both models before the base class.
 */
package waitscreen

import app.download.NetworkMonitor
import build.BuildFlags
import core.HostTask
import i18n.Localizer
import kotlin.math.floor
import kotlin.math.max
import graphics.sprite.TextField
import graphics.sprite.TextLabelFactory
import landscape2.LandscapeStage
import app.weather.panel.WeatherIconView
import rs.lib.mp.event.Event
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.Atlas
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.task.Task2
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.location.moment.MomentModel
import yo.lib.mp.model.weather.WeatherUtil

class LocationWaitPage(screen: WaitScreen, locationManager: LocationManager) : WaitPage(screen) {
	/**
	 * Stays null until the first weather update with a selected location, which creates it and
	 * adds it to the weather container.
	 */
	private var weatherIcons: WeatherIconView? = null
	/**
	 * Localizer key shown as the title while the location has no info.
	 */
	private var placeholderTitle = ""
	private val location: Location = Location(locationManager, "progressWaitPage")
	private val momentModel: MomentModel = MomentModel(location, "WaitScreen")

	private val titleView: TextField
	private val container: DisplayContainer

	private val temperatureText: TextField

	private val appTitleText: TextField

	private val onChangeListener = object : ObjectEventListener<Event> {
		override fun onEvent(value: Event) {
			updateWeather()
		}
	}

	private val onLocationEvent = { _: Event ->
		updateTitle()
	}

	private fun updateWeather() {
		val ok = location.id != null
		var haveWeather = false
		// Without a location id the temperature text is cleared and the icon hidden, but the title
		// is left as it was.
		if (!ok) {
			temperatureText.text = ""
			weatherIcons?.isVisible = false
			invalidate()
			return
		}

		// Weather counts as present only when the temperature is a number and not expired; this
		// one flag sets the visibility of both the text and the icon.
		haveWeather = !momentModel.weather.temperature.value.isNaN() && !momentModel.weather.isExpired
		temperatureText.isVisible = haveWeather
		if (haveWeather) {
			val temperatureString = WeatherUtil.formatTemperature(momentModel.weather, false, false)
			val x = " $temperatureString"
			temperatureText.text = x
		}
		var temp = weatherIcons
		// Created once and reused, so later updates only change its visibility and content.
		if (temp == null) {
			val atlas = LandscapeStage.getInstance().uiAtlas.createTextures("weather_icons_large")
			temp = WeatherIconView(atlas)
			weatherIcons = temp
			container.addChild(temp)
		}

		temp.isVisible = haveWeather
		if (haveWeather) {
			temp.updateFromWeather(momentModel.weather, momentModel.isNight())
		}
		invalidate()
	}

	private fun updateTitle() {
		val info = location.info
		if (info == null) {
			titleView.text = Localizer.get(placeholderTitle)
			return
		}

		var title = info.formatTitleWithSubtitle()
		// A stub location shows an empty title even though it has info.
		if (location.isStubLocation) {
			title = ""
		}
		titleView.text = title
	}


	override fun onShow() {
		invalidate()
		// The model runs only while the page is shown; onHide unsubscribes first and then disables
		// it.
		momentModel.setEnabled(true)
		momentModel.onChange.add(onChangeListener)
		location.onChange.addCallback(onLocationEvent)
		// Refreshes right away instead of waiting for the first change event.
		updateTitle()
		updateWeather()
	}

	override fun onHide() {
		momentModel.onChange.remove(onChangeListener)
		location.onChange.removeCallback(onLocationEvent)
		momentModel.setEnabled(false)
	}

	override fun onTaskChanged(task: Task2?, oldTask: Task2?) {
		invalidate()
	}

	fun resetLocation() {
		location.reset()
	}

	override fun doDispose() {
		momentModel.dispose()
		location.dispose()
		super.doDispose()
	}

	fun selectLocation(id: String) {
		location.select(id, object : HostTask {
			// Runs when the selection finishes, so title and weather reflect the new location.
			override fun run() {
				updateTitle()
				updateWeather()
			}
		})
	}

	override fun layout() {
		val stage = requireStage()
		val density = stage.getUiManager().scale
		val pad = 8 * density
		val titleHeight = this.titleView.height
		val text = this.titleView
		text.x = floor(width / 2f - text.width / 2).toFloat()
		// Places the title above the middle, but at least one pad from the top. For example, with
		// density 1, height 800 and a 30-high title: pad is 8 and 400−30−8−64 = 298, so the title
		// sits at y 298 and vpad becomes 328.
		var vpad = max(pad, height / 2 - titleHeight - pad - 64 * density)
		text.y = floor(vpad).toFloat()
		vpad += text.height

		// The whole weather block is hidden only in an offline-mode build with no network
		// connection.
		val isOffline = BuildFlags.isOfflineMode() && !NetworkMonitor.isConnected()
		val showWeather = !isOffline
		container.isVisible = showWeather
		if (container.isVisible) {

			val t = this.temperatureText

			// The temperature takes a row only when visible and non-empty; otherwise the icon
			// moves up into its place.
			if (t.isVisible && t.text != "") {
				t.x = floor(width / 2f - t.width / 2).toFloat()
				t.y = floor(vpad + pad).toFloat()
				vpad = vpad + pad + t.height
			}
			val i = weatherIcons
			if (i != null && i.isVisible) {
				val y = vpad + pad
				// Centred using the width scaled by 1.4, matching the scale applied just below.
				i.x = floor(width / 2f - i.width * 1.4f / 2).toFloat()
				i.y = floor(y).toFloat()
				i.scaleX = 1.4f
				i.scaleY = 1.4f
				i.alpha = 0.8f
				vpad = y + i.height * 1.4f
			}
		}
		vpad += pad

		val appTitle = this.appTitleText
		appTitle.x = floor(width / 2f - appTitle.width / 2).toFloat()
		appTitle.y = vpad

		val button = this.button
		button.setX(width / 4f)
		// The button is pinned 15 density units above the bottom. The status text is placed so its
		// bottom edge sits one pad above the button's top.
		button.setY(height - 15 * density)
		button.setSize(width / 2f, pad)

		val statusText = this.statusText
		val y = height - 15 * density - statusText.height - pad
		statusText.setX(floor(width / 2f - statusText.width / 2).toFloat())
		statusText.setY(floor(y).toFloat()) // show status right above button
	}

	init {
		// The root control supplies the font styles used by every text field below.
		val theme = screen.requireStage().getUiManager().requireRootControl()

		val titleText = TextLabelFactory.createTextField(screen.requireStage().renderer.fontManager, theme.mediumFontStyle)
		// Title width is capped at 250 times the UI scale.
		titleText.maxWidth = 250 * BuildFlags.getUiScale()
		titleView = titleText
		addChild(titleText)

		container = DisplayContainer()
		addChild(container)


		val t = TextLabelFactory.createDefaultTextField(theme.largeFontStyle)
		// Shows "?" until the first weather update replaces or hides it.
		t.text = "?"

		temperatureText = t
		container.addChild(t)

		appTitleText = TextLabelFactory.createDefaultTextField(theme.mediumFontStyle)
		appTitleText.text = Localizer.get("YoWindow Weather")
		appTitleText.alpha = 0.7f
		addChild(appTitleText)

		isInteractive = true
		setDefaultLabel(Localizer.get("Loading") + "...")
	}
}
