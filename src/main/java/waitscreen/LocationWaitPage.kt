package waitscreen

import build.BuildFlags
import core.HostTask
import i18n.Localizer
import kotlin.math.floor
import kotlin.math.max
import graphics.sprite.BlurFilter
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
	private var weatherIcons: WeatherIconView? = null
	private var placeholderTitle = ""
	private val location: Location = Location(locationManager, "progressWaitPage")
	private val momentModel: MomentModel = MomentModel(location, "WaitScreen")

	private val titleView: BlurFilter
	private val container: DisplayContainer

	private val temperatureText: BlurFilter

	private val appTitleText: BlurFilter

	private val onChangeListener = object : ObjectEventListener<Event> {
		override fun onEvent(value: Event) {
			updateWeather()
		}
	}

	private val onLocationEvent = { _: Event ->
		updateTitle()
	}

	/**
	 * Without a location id the temperature text is cleared and the icon hidden, so layout (which
	 * skips empty temperature text) leaves no gap for them.
	 */
	private fun updateWeather() {
		val ok = location.getId() != null
		var haveWeather = false
		if (!ok) {
			temperatureText.setText("")
			weatherIcons?.setVisible(false)
			invalidate()
			return
		}

		// Weather counts only when the temperature is a real number and the reading has not
		// expired; otherwise both the text and the icon are hidden.
		haveWeather = !momentModel.weather.temperature.value.isNaN() && !momentModel.weather.isExpired
		temperatureText.setVisible(haveWeather)
		if (haveWeather) {
			val temperatureString = WeatherUtil.formatTemperature(momentModel.weather, false, false)
			// The leading space is part of the displayed string, so it also counts toward the
			// measured label width.
			val x = " $temperatureString"
			temperatureText.setText(x)
		}
		// The icon view is created lazily on the first update that has a location, and is added to
		// the weather container so offline mode hides it along with the temperature.
		var temp = weatherIcons
		if (temp == null) {
			val atlas = Atlas.getRegions(LandscapeStage.getInstance().getResources(), "weather_icons_large")
			temp = WeatherIconView(atlas)
			weatherIcons = temp
			container.addChild(temp)
		}

		temp.setVisible(haveWeather)
		if (haveWeather) {
			temp.updateFromWeather(momentModel.weather, momentModel.isNight())
		}
		invalidate()
	}

	private fun updateTitle() {
		val info = location.getInfo()
		if (info == null) {
			titleView.setText(Localizer.get(placeholderTitle))
			return
		}

		var title = info.formatTitleWithSubtitle()
		// A stub location shows an empty title instead of its formatted name.
		if (location.isStubLocation()) {
			title = ""
		}
		titleView.setText(title)
	}


	/**
	 * Listeners are attached before the first update so a change arriving while the page shows is
	 * not missed; onHide removes the same listeners.
	 */
	override fun onShow() {
		invalidate()
		momentModel.setEnabled(true)
		momentModel.onChange.add(onChangeListener)
		location.onChange.addCallback(onLocationEvent)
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

	/**
	 * The title and weather are refreshed only after the selection task runs, not immediately.
	 */
	fun selectLocation(id: String) {
		location.select(id, object : HostTask {
			override fun run() {
				updateTitle()
				updateWeather()
			}
		})
	}

	override fun layout() {
		val stage = requireStage()
		val density = stage.getUiManager().getDpScale()
		val pad = 8 * density
		val titleHeight = this.titleView.getHeight()
		val text = this.titleView
		text.setX(floor(getWidth() / 2f - text.getWidth() / 2).toFloat())
		// The title sits 64dp plus padding above the vertical centre, but never closer than one
		// pad to the top.
		var vpad = max(pad, getHeight() / 2 - titleHeight - pad - 64 * density)
		text.setY(floor(vpad).toFloat())
		vpad += text.getHeight()

		val isOffline = BuildFlags.isOfflineMode() && !stage.isOnline()
		val showWeather = !isOffline
		container.setVisible(showWeather)
		// Each weather element adds its height plus one pad to vpad only if shown, so the app
		// title always sits directly below whatever is visible.
		if (container.isVisible()) {

			val t = this.temperatureText

			if (t.getText() != "") {
				t.setX(floor(getWidth() / 2f - t.getWidth() / 2).toFloat())
				t.setY(floor(vpad + pad).toFloat())
				vpad = vpad + pad + t.getHeight()
			}
			val i = weatherIcons
			if (i != null && i.isVisible()) {
				val y = vpad + pad
				// The icon is centred by its width times 1.4, matching the scale applied below, so
				// the scaled icon is centred.
				i.setX(floor(getWidth() / 2f - i.getWidth() * 1.4f / 2).toFloat())
				i.setY(floor(y).toFloat())
				i.setScaleX(1.4f)
				i.setScaleY(1.4f)
				i.setAlpha(0.8f)
				vpad = y + i.getHeight() * 1.4f
			}
		}
		vpad += pad

		val appTitle = this.appTitleText
		appTitle.setX(floor(getWidth() / 2f - appTitle.getWidth() / 2).toFloat())
		appTitle.setY(vpad)

		val button = this.getButton()
		button.setX(getWidth() / 4f)
		button.setY(getHeight() - 15 * density)
		button.setSize(getWidth() / 2f, pad)

		val statusText = this.getStatusText()
		// The status text is placed one pad above the button line at 15dp from the bottom.
		val y = getHeight() - 15 * density - statusText.getHeight() - pad
		statusText.setX(floor(getWidth() / 2f - statusText.getWidth() / 2).toFloat())
		statusText.setY(floor(y).toFloat()) // show status right above button
	}

	init {
		val theme = screen.requireStage().getUiManager().getTheme()

		val titleText = TextLabelFactory.createTextLabel(screen.requireStage().getFontManager(), theme.getTextStyle())
		// The title wraps at 250 units scaled by the build UI scale.
		titleText.setMaxWidth(250 * BuildFlags.getUiScale())
		titleView = titleText
		addChild(titleText)

		container = DisplayContainer()
		addChild(container)


		val t = TextLabelFactory.createSimpleLabel(theme.getTemperatureTextStyle())
		// The placeholder "?" is non-empty, so layout reserves its space until the first weather
		// update replaces it.
		t.setText("?")

		temperatureText = t
		container.addChild(t)

		appTitleText = TextLabelFactory.createSimpleLabel(theme.getTextStyle())
		appTitleText.setText(Localizer.get("YoWindow Weather"))
		appTitleText.setAlpha(0.7f)
		addChild(appTitleText)

		setInteractive(true)
		setStatusText(Localizer.get("Loading") + "...")
	}
}
