/*
 * Builds and lays out a full-screen tablet HUD over a landscape view. The HUD stacks a forecast
 * panel, a time bar and an inspector folder at the top, then a row of round buttons, an
 * edit-buttons panel, a precipitation chance view, a live button, a side bar, a nano monitor and
 * an event box. createChildren creates these views and registers listeners. onResize computes
 * every position from the current size and scale, including the shown and hidden coordinates that
 * setHudAlpha interpolates between. doBeforeChildrenDispose undoes the registrations. Click and
 * option handlers do not act inline; they post their work through the platform thread controller.
 */
package app.tablet

import indicator.TimeIndicatorModel
import weather.WeatherModel
import app.ui.button.PressButton
import build.BuildFlags
import core.Log
import core.Platform
import geom.Vector2
import landscape2.LandscapeStage
import app.ui.scheme.LandscapeGlView
import layout.HorizontalLayout
import i18n.Localizer
import util.MathUtil
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.Rect2
import rs.lib.mp.pixi.KeyEvent2
import rs.lib.mp.pixi.Sprite2
import rs.lib.mp.ui.FlowContainer
import app.weather.settings.WeatherSettingsViewModel
import weatherpanel.WeatherPanelModel
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.DebugOptions
import yo.lib.mp.model.options.UiOptions

class AppTabletScreenController(view: LandscapeGlView) : LandscapeHud(view) {
  /**
   * Whole-pixel margins, set in createChildren as the larger of baseSize and the matching padding
   * component, then reused by every placement in onResize.
   */
  private var paddingX = 0
  private var paddingY = 0
  /**
   * Holds 2.5% of the screen width and height; the vertical part also sets the event box's gap
   * from the bottom edge.
   */
  private val padding = Vector2(0f, 0f)
  /**
   * lateinit: assigned only in createChildren, so setHudAlpha and onResize must not run before it.
   */
  private lateinit var tvButtons: DisplayContainer

  private var mainSlider: HomeButton? = null
  /**
   * The four bounds that setHudAlpha interpolates between; onResize recomputes them, so alpha
   * steps before the first resize move the views to 0.
   */
  private var shownX: Float = 0f
  private var hiddenX: Float = 0f
  private var shownY: Float = 0f
  private var hiddenY: Float = 0f

  private var eggButton: PressButton? = null
  fun getEggButton(): PressButton? {
    return eggButton
  }

  /**
   * Posts the HUD update rather than running it inside the option change dispatch.
   */
  private val optionsChangeListener = ObjectEventListener<Any?> {
    threadController.post { updateHudState() }
  }

  /**
   * Routes the two direction codes to the focus handlers; any other code falls through the when
   * and is ignored.
   */
  private val keyListener = ObjectEventListener { e: Any? ->
    val event = e as KeyEvent2
    val code = event.keyCode
    // Only events whose action is 0 are handled; every other action returns before the key code is
    // checked.
    if (event.getAction() != 0) return@ObjectEventListener
    // 19 and 20 are the up and down direction keys
    when (code) {
      19 -> handleUpKey(event)
      20 -> handleDownKey(event)
    }
  }

  /**
   * Each handler is created once per controller, so the same instance can be added to a button and
   * later removed.
   */
  private val reloadHandler = ReloadClickListener(view)
  private val settingsHandler = SettingsClickListener(view)
  private val moreMenuHandler = MoreMenuClickListener(view)

  private val eggHandler = ObjectEventListener { e: Any? ->
    e as PressButton
    Platform.threadController.post { screenModel.getNavigator().showEgg() }
  }

  private val locationHandler = LocationClickListener(view)

  /**
   * Reads the location id inside the posted block, so it uses the location current when the block
   * runs, not when the click happened.
   */
  private var locationChangeHandler = ObjectEventListener { e: Any? ->
    e as PressButton
    Platform.threadController.post {
      // The posted block can run after disposal, so it stops there instead of touching released
      // models.
      if (isDisposed) return@post
      val id = screenModel.getLocationManager().getLocation().requireMainInfo().id
      screenModel.getNavigator().selectLocation(id)
    }
  }

  /**
   * Linear mix between the bounds: with hiddenX -300, shownX 48 and a 0.5, the button row lands at
   * -300 + 348 × 0.5 = -126.
   */
  override fun setHudAlpha(a: Float) {
    super.setHudAlpha(a)
    // Only the button row slides horizontally; the edit panel slides vertically between hiddenY
    // and shownY.
    tvButtons.x = hiddenX + (shownX - hiddenX) * a
    landscapeViewButtonsController.container.y = hiddenY + (shownY - hiddenY) * a
  }

  /**
   * Builds every HUD child once; the order of the addChild calls fixes the stacking inside hud,
   * and onResize later fills in positions.
   */
  override fun createChildren() {
    val stage = requireStage()
    hud.isFullScreen = true
    val uiManager = stage.getUiManager()
    val scale = uiManager.scale
    // Example: a 1920-pixel-wide screen gives 48, and with scale 2 baseSize is 16, so paddingX
    // becomes max(16, 48) = 48.
    padding.getData()[0] = BuildFlags.getScreenWidth() * 0.025f
    padding.getData()[1] = BuildFlags.getScreenHeight() * 0.025f
    hudSize = 8f * scale
    baseSize = hudSize
    paddingX = MathUtil.max(baseSize, padding.getData()[0]).toInt()
    paddingY = MathUtil.max(baseSize, padding.getData()[1]).toInt()
    timeBarController = InfoViewController(view)
    val clockController = MomentBarController(this)
    timeIndicatorController = clockController
    val model = view.locationHolder.momentModel
    inspectorFolderController = InspectorFolderController(this, WeatherModel(model), TimeIndicatorModel(model))
    val weatherPanelModel = WeatherPanelModel(model)
    weatherPanelModel.isTabletMode = true
    weatherPanelModel.isInteractive = true
    val forecastController = ForecastController(this, weatherPanelModel, WeatherSettingsViewModel(model))
    forecastPanelController = forecastController
    infoFlowController = ScreenController(this)
    liveButtonController = LiveButtonController(this)
    val precipitationButton = PrecipitationChanceButton(this)
    precipitationChanceController = precipitationButton
    // Size changes of the precipitation view are reported to stageListener; the matching removal
    // is in doBeforeChildrenDispose.
    precipitationChanceController.container.onSizeChange.add(stageListener)
    timeBarContainer = DisplayContainer()

    hud.addChild(timeBarContainer)
    hud.addChild(timeBarController.getOrCreateView())
    val landscapeViewButtonsController = EditButtonsPanel(this)
    this.landscapeViewButtonsController = landscapeViewButtonsController
    // Gives the forecast panel a reference to the time bar's view before the panel is added to
    // hud.
    forecastPanelController.getView().timeBar = timeBarController.view
    hud.addChild(forecastPanelController.getView())
    val forecastView = forecastPanelController.getForecastView()

    forecastView.compactLayout = true

    // Scale 2 gives 20-pixel spacing between forecast items.
    forecastView.spacing = (scale * 10f).toInt()
    forecastView.marginSize = 0
    forecastView.setShowMinTemp(false)

    val rb = HorizontalLayout()
    rb.setGap(hudSize)
    rb.setVerticalAlign(2)

    // The row lays children out horizontally with a gap of hudSize, in the order they are added
    // below.
    tvButtons = FlowContainer(rb)
    hud.addChild(tvButtons)

    val atlas = LandscapeStage.getInstance().uiAtlas
    // In view mode 2 the row is hidden, and each button added next is also hidden individually.
    tvButtons.isVisible = landscapeModel.getViewMode() != 2

    landscapeButton = LandscapeButton(view)
    val landscapeButton = this.landscapeButton
    tvButtons.addChild(landscapeButton)
    if (landscapeModel.getViewMode() == 2) {
      landscapeButton.isVisible = false
    }
    landscapeButton.clicked.add(locationHandler)

    // add reload button
    var button = PressButton()
    button.styleName = "round-button"
    button.initialize()
    var icon = Sprite2(atlas.getTexture("reload"))
    button.setNewSkin(icon)
    button.setLimits(buttonLimits)
    tvButtons.addChild(button)
    if (landscapeModel.getViewMode() == 2) {
      button.isVisible = false
    }
    button.clicked.add(reloadHandler)

    // add settings button
    button = PressButton()
    button.styleName = "round-button"

    button.initialize()
    icon = Sprite2(atlas.getTexture("tv-settings"))
    button.setNewSkin(icon)
    button.setLimits(buttonLimits)
    tvButtons.addChild(button)
    if (landscapeModel.getViewMode() == 2) {
      button.isVisible = false
    }
    button.clicked.add(settingsHandler)

    // add popup button
    val buttonHeight = scale * 53f
    // Popup, home and debug buttons follow the reload and settings buttons, so the row order is
    // fixed here.
    val popupButton = CharacterBase(landscapeModel)
    popupButton.height = buttonHeight

    // In view mode 2 the popup stays in the row but does not take input.
    popupButton.isInteractive = landscapeModel.getViewMode() != 2
    popupButton.setMinWidth(scale * 100f)
    popupButton.onStateChange.addListener(windowListener)
    tvButtons.addChild(popupButton)
    popupController = popupButton

    // home button
    val homeButton = HomeButton(view)
    mainSlider = homeButton
    homeButton.height = buttonHeight
    homeButton.setPadding(scale * 16f)
    homeButton.clicked.add(locationChangeHandler)
    mainSlider = homeButton
    tvButtons.addChild(homeButton)

    // The egg and more-menu buttons exist only in debug builds, so eggButton stays null otherwise.
    if (BuildFlags.debug) {
      // add egg button
      val button = PressButton()
      button.styleName = "round-button"
      button.initialize()
      val icon = Sprite2(atlas.getTexture("egg"))
      button.setNewSkin(icon)
      button.setLimits(buttonLimits)
      tvButtons.addChild(button)
      if (landscapeModel.getViewMode() == 2) {
        button.isVisible = false
      }
      button.clicked.add(eggHandler)
      this.eggButton = button

      val mmb = PressButton()
      mmb.styleName = "round-button"
      mmb.initialize()
      val icon2 = Sprite2(atlas.getTexture("ic_more_vert_white_24dp"))
      mmb.setNewSkin(icon2)
      mmb.setLimits(buttonLimits)
      tvButtons.addChild(mmb)
      if (landscapeModel.getViewMode() == 2) {
        mmb.isVisible = false
      }
      mmb.clicked.add(moreMenuHandler)
    }

    hud.addChild(landscapeViewButtonsController.container)
    // The visibility controller gets state 1 when the HUD option is off and 0 when it is on.
    val invisible = UiOptions.hud.isVisible.not()
    hud.getVisibilityController().setState(if (invisible) 1 else 0)

    // The options listener is registered through a post, so option changes before that block runs
    // are not observed.
    Platform.threadController.post { addOptionsListener() }

    // The key listener stays on the stage until doBeforeChildrenDispose removes the same instance.
    requireStage().keyEvents.add(keyListener)
  }

  /**
   * Unregisters the listeners added in createChildren and disposes the sub-controllers before
   * super releases the children.
   */
  override fun doBeforeChildrenDispose() {
    val popupButton = popupController
    if (popupButton != null) {
      popupButton.onStateChange.remove(windowListener)
      popupButton.dispose()
      popupController = null
    }
    mainSlider?.clicked?.remove(locationChangeHandler)
    forecastPanelController.dispose()
    timeBarController.dispose()
    landscapeViewButtonsController.attachListeners()
    inspectorFolderController.dispose()
    liveButtonController.dispose2()
    precipitationChanceController.container.onSizeChange.remove(stageListener)
    precipitationChanceController.dispose()
    // Removal is posted like the registration, so the two run in the same order on the thread
    // controller.
    Platform.threadController.post { removeOptionsListener() }
    requireStage().keyEvents.remove(keyListener)
    super.doBeforeChildrenDispose()
  }

  /**
   * Lays views out from the top: forecast panel, time bar, inspector, button row, edit panel,
   * precipitation, live button; maxY tracks the lowest bottom for the content size.
   */
  override fun onResize() {
    super.onResize()
    val stage = checkNotNull(this.stage)
    val rtl = Localizer.isRtl
    val uiManager = stage.getUiManager()
    val scale = uiManager.scale
    val hudVeryVisible = UiOptions.hud.isVisible
    val w = this.width
    val h = height
    // A zero size can occur before the stage is measured; layout is skipped and a warning logged.
    if (w == 0f || h == 0f) {
      Log.warning("AppTabletScreenController.afterPreload(), stage.width=$w, stage.height=$h")
      return
    }
    val y = paddingY.toFloat()

    val forecastPanel = forecastPanelController.getView()
    forecastPanel.isVisible = true
    forecastPanel.setShowTemperature(false)
    // Scale 2 gives a height of floor(160) = 160 pixels.
    forecastPanel.height = Math.floor(80 * scale.toDouble()).toInt().toFloat()
    forecastPanel.width = w - paddingX * 2
    // The offset is floor(124 × scale); scale 2 gives 248.
    forecastPanel.setContentOffset(Math.floor((114 * scale + 10 * scale).toDouble()).toFloat())
    forecastPanel.validate()
    forecastPanel.x = paddingX.toFloat()
    forecastPanel.y = Math.floor(y.toDouble()).toFloat()
    var stackY = y + forecastPanel.height

    val clockBar = timeBarController.getOrCreateView()
    clockBar.isVisible = true
    val buttonsGap = 20 * scale
    // Left padding of the time bar adds buttonsGap (20 × scale) to the side margin.
    timeBarController.getOrCreateView().setLeftPadding(paddingX + buttonsGap)
    clockBar.width = w - paddingX * 2
    clockBar.validate()
    clockBar.x = paddingX.toFloat()
    clockBar.y = Math.floor(stackY.toDouble()).toFloat()
    stackY += clockBar.height

    val hudY = stackY
    hud.setHudHeight(hudY)

    // When the HUD is hidden it is moved up past its own height: hudY 300 at scale 2 gives
    // floor(-301) = -301, lowered by a further 800 when hudOffscreen is set.
    val hudY0 = if (hudVeryVisible) 0.0f else Math.floor(-hudY - 0.5 * scale).toFloat() - (if (BuildFlags.hudOffscreen) 400 * scale else 0f)
    setHudY(hudY0)

    // inspector
    val inspectorFolderView = inspectorFolderController.getView()
    // Inserted at the time bar container's index in hud's child list, and only once; later resizes
    // just reposition it.
    if (inspectorFolderView.parent == null) {
      // add at proper z-index
      val i = hud.children.indexOf(timeBarContainer)
      DisplayUtil.setChildAttached(hud, inspectorFolderView, true, i)
    }

    inspectorFolderView.isVisible = true
    // The folder button is checked only when the HUD is visible and the inspector option reports
    // not visible.
    val isVisible = hudVeryVisible && !UiOptions.Hud.inspector.isVisible
    inspectorFolderController.getButton().setChecked(isVisible)
    inspectorFolderView.width = w

    inspectorFolderView.setHorizontalPadding(paddingX)
    inspectorFolderView.validate()
    inspectorFolderView.x = 0f
    inspectorFolderView.y = hudY + baseSize

    // The button row starts one baseSize below the HUD bottom.
    var buttonsY = Math.floor((hudY + baseSize).toDouble()).toFloat()
    shownX = paddingX.toFloat()
    val bottomButtons = tvButtons as FlowContainer
    bottomButtons.validate()
    // Hidden x is the row's negative width, so at alpha 0 the row lies just off the left edge.
    hiddenX = -bottomButtons.width
    val buttonX = if (hudVeryVisible) shownX else hiddenX
    bottomButtons.x = Math.floor(buttonX.toDouble()).toFloat()
    bottomButtons.y = buttonsY

    // When the HUD is hidden, the overlay top stays at baseSize instead of following the button
    // row.
    var liveTop = baseSize
    if (hudVeryVisible) {
      liveTop = bottomButtons.y + bottomButtons.height + baseSize
    }

    // hiddenY puts the edit panel where the button row is; shownY puts it one baseSize below the
    // row.
    hiddenY = buttonsY
    shownY = Math.floor((bottomButtons.y + bottomButtons.height).toDouble() + baseSize).toFloat()

    // In view mode 2 the edit panel keeps the hidden y even with the HUD visible, since the row is
    // hidden there.
    if (hudVeryVisible && landscapeModel.getViewMode() != 2) {
      buttonsY = shownY
    }

    val leftX = paddingX.toFloat()

    val landscapeButtons = landscapeViewButtonsController.container
    landscapeButtons.isVisible = true
    landscapeButtons.validate()
    landscapeButtons.x = Math.floor(leftX.toDouble()).toFloat()
    landscapeButtons.y = Math.floor(buttonsY.toDouble()).toFloat()
    var maxY = landscapeButtons.height + buttonsY
    // Truncated to an int, so following items sit on whole pixels.
    var nextY = (baseSize + maxY).toInt()

    // precipitation chance
    val precipitationView = precipitationChanceController.container
    if (precipitationView.isVisible) {
      if (precipitationView.parent == null) {
        hud.addChild(precipitationView)
      }
      precipitationView.validate()
      // In right-to-left layouts it aligns to the right edge, hudSize in from it; otherwise it
      // uses the left padding.
      precipitationView.x = Math.floor(if (rtl) (width - precipitationView.width - hudSize).toDouble() else leftX.toDouble()).toFloat()
      val top = nextY.toFloat()
      precipitationView.y = top
      // Advances the stacking cursor past this view plus baseSize; skipped entirely when the view
      // is hidden.
      nextY = (top + precipitationView.height + baseSize).toInt()
      val bottom = nextY.toFloat()
      if (bottom > maxY) {
        maxY = bottom
      }
    }

    // live button
    val webcamButton = liveButtonController.liveButton
    val cameraButton = liveButtonController.buttonContainer
    if (cameraButton.parent == null) {
      hud.addChild(cameraButton)
    }
    cameraButton.validate()
    // Mirrors the precipitation placement: right edge minus width and hudSize in right-to-left
    // layouts, left padding otherwise.
    liveButtonController.setLiveX((if (rtl) width - cameraButton.width - hudSize else leftX).toInt())
    // The hidden spot lies 4 × scale beyond the right edge in right-to-left layouts, or the
    // button's width plus 4 × scale past the left edge otherwise.
    liveButtonController.setHiddenX((if (rtl) width + 4 * scale else -webcamButton.width - 4 * scale).toInt())
    liveButtonController.updatePosition()
    cameraButton.y = nextY.toFloat()
    val liveBottom = (nextY + Math.floor((cameraButton.height + baseSize).toDouble()).toFloat().toInt()).toFloat()
    // liveBottom already includes nextY, which already includes buttonsY.
    val liveEnd = liveBottom
    if (liveEnd > maxY) {
      maxY = liveEnd
    }

    // The side bar and landscape panel start buttonsGap below liveTop.
    val overlayTop = liveTop + buttonsGap
    val sideBar = sideBarController.getView()
    if (sideBar.parent == null) {
      hud.addChild(sideBar)
    }
    sideBarController.setTop(overlayTop)

    val hudLandscape = landscapeHudController.getPanel()
    if (hudLandscape != null && hudLandscape.isVisible) {
      hudLandscape.x = 0f
      hudLandscape.y = overlayTop
      hudLandscape.height
    }

    // maxY is the largest bottom found among the edit panel, precipitation view and live button.
    hud.setContentSize(w, maxY)

    // nano
    val nanoMonitorVisible = DebugOptions.isNanoMonitorVisible
    val nanoMonitor = this.nanoMonitor
    if (nanoMonitorVisible && nanoMonitor.parent == null) {
      addChild(nanoMonitor)
    }
    nanoMonitor.isVisible = nanoMonitorVisible
    if (nanoMonitorVisible) {
      nanoMonitor.validate()
      // The monitor sits one baseSize below the live button, but never above the middle of the
      // screen.
      val nanoY = Math.max(liveBottom + baseSize, h / 2f)
      nanoMonitor.x = paddingX.toFloat()
      nanoMonitor.y = nanoY
    }

    // event box
    val eventBox = this.eventBox
    if (eventBox.parent == null) {
      addChild(eventBox)
      // start is called only on the first attach, not on every resize.
      this.eventBox.start()
    }
    eventBox.isVisible = true
    eventBox.validate()
    eventBox.x = 0 + paddingX.toFloat()
    // Bottom-aligned: the box's bottom sits padding[1] above the controller's bottom edge.
    eventBox.y = 0 + height - 0f - eventBox.height - padding.getData()[1]

    val landscapeContainer = landscapeController.nest
    // Scale 2 gives a bottom inset of 200 pixels.
    landscapeContainer.context.bottomInset = (100 * scale).toInt()
    landscapeContainer.setBounds(0f, 0f, w, (height - 1).toInt().toFloat())
    // The clip rectangle is taken from the container's size after setBounds.
    landscapeContainer.clipRect = Rect2(0.0f, 0.0f, landscapeContainer.width, landscapeContainer.height)
  }

  /**
   * Moves focus down: from the time bar to the landscape button, or from any focused row button to
   * the webcam button when one exists.
   */
  private fun handleDownKey(event: KeyEvent2) {
    if (timeBarController.view.isFocused()) {
      landscapeButton.setFocused(true)
      event.consumed = true
      return
    }

    // The event is consumed whenever a row button has focus, even if no webcam button takes the
    // focus.
    val visibleButton = findVisibleTvButton()
    if (visibleButton != null) {
      if (liveButtonController.hasWebcamButton()) {
        liveButtonController.getWebcamButton().setFocused(true)
      }
      event.consumed = true
    }
  }

  /**
   * Moves focus from any focused row button back to the time bar; otherwise the event is left
   * unconsumed.
   */
  private fun handleUpKey(event: KeyEvent2) {
    if (findVisibleTvButton() != null) {
      timeBarController.view.setFocused(true)
      event.consumed = true
    }
  }

  /**
   * Returns the first PressButton child of the row that has focus, or null; children of other
   * types are not checked.
   */
  private fun findVisibleTvButton(): DisplayObject? {
    val children = tvButtons.children
    for (child in children) {
      if (child is PressButton && child.isFocused()) return child
    }
    return null
  }

  private fun addOptionsListener() {
    YoModel.options.onChange.add(optionsChangeListener)
  }

  private fun removeOptionsListener() {
    YoModel.options.onChange.remove(optionsChangeListener)
  }

  /**
   * Posts a refresh of the view's window model; the clicked button is not used.
   */
  class MoreMenuClickListener(private val view: LandscapeGlView) : ObjectEventListener<Any?> {
    fun onMoreMenuClicked(event: PressButton) {
      Platform.threadController.post { openMoreMenuOnMainThread(view) }
    }

    override fun onEvent(e: Any?) {
      onMoreMenuClicked(e as PressButton)
    }

    private fun openMoreMenuOnMainThread(view: LandscapeGlView) {
      view.getWindowModel().refresh()
    }
  }

  /**
   * Opens the landscape resolved for the view's main location.
   */
  class LocationClickListener(private val view: LandscapeGlView) : ObjectEventListener<Any?> {
    fun onLocationClicked(event: PressButton) {
      // The id is read when the click arrives, before the post; a null id throws here instead of
      // posting.
      val locationId = checkNotNull(view.locationHolder.getMainInfo().id)
      Platform.threadController.post { openLandscapeForLocation(locationId, view) }
    }

    override fun onEvent(e: Any?) {
      onLocationClicked(e as PressButton)
    }

    private fun openLandscapeForLocation(locationId: String, view: LandscapeGlView) {
      val landscapeId = YoModel.landscapeManager.resolveLandscapeIdForLocationId(locationId)
      view.getWindowModel().openLandscape(landscapeId, HashMap(), null)
    }
  }

  /**
   * Posts a weather load on the view; the clicked button is not used.
   */
  class ReloadClickListener(private val view: LandscapeGlView) : ObjectEventListener<Any?> {
    fun onReloadClicked(event: PressButton) {
      Platform.threadController.post { reloadOnMainThread(view) }
    }

    override fun onEvent(e: Any?) {
      onReloadClicked(e as PressButton)
    }

    private fun reloadOnMainThread(view: LandscapeGlView) {
      view.loadWeather()
    }
  }

  /**
   * Posts opening the settings through the view's window model; the clicked button is not used.
   */
  class SettingsClickListener(private val view: LandscapeGlView) : ObjectEventListener<Any?> {
    fun onSettingsClicked(event: PressButton) {
      Platform.threadController.post { openSettingsOnMainThread(view) }
    }

    override fun onEvent(e: Any?) {
      onSettingsClicked(e as PressButton)
    }

    private fun openSettingsOnMainThread(view: LandscapeGlView) {
      view.getWindowModel().openSettings()
    }
  }

  /** The egg-hunt egg that welcomes the user, while the screen shows one. */
  val welcomeEgg: PressButton?
    get() = eggButton

  /** The character that keeps the user company while no location is known. */
  val character: CharacterBase?
    get() = popupController
}
