/*
 * Lays out a layered HUD over a landscape view and owns the life cycle of its pieces.
 * createChildren builds the header, bars, controllers and buttons and registers listeners, and
 * doBeforeChildrenDispose releases the same listeners and controllers. onResize places views from
 * top to bottom in two columns, tracking the running bottom of each column in leftBottom and
 * rightBottom and the lowest edge in maxBottom. It then pins bars and buttons to the screen bottom
 * and sizes the landscape nest and game viewport. A change to YoModel.options recomputes whether
 * the HUD controls may be used and queues a relayout on threadController.
 */
package app.tablet

import build.BuildFlags
import color.ColorTransforms
import app.inspector.PhoneInspector
import i18n.Localizer
import core.DebugFlags
import core.HostTask
import core.Log
import core.Platform
import app.snooze.SnoozePanel
import app.ui.button.PressButton
import app.ui.scheme.LandscapeGlView
import app.ui.skin.ActionsController
import header.HeaderView
import landscape2.LandscapeStage
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.Rect2
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.Sprite2
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.DebugOptions
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.options.UiOptions
import kotlin.math.floor
import kotlin.math.max

/**
 * Fills inherited fields such as header, topBar, the controllers and the buttons in
 * createChildren, then positions them on every onResize; most views are created once and reused,
 * and many are attached lazily during layout.
 */
class AppPhoneScreen(view: LandscapeGlView) : LandscapeHud(view) {

    /**
     * Fires on any change to YoModel.options. It first recomputes bottomBarEnabled, then queues
     * relayout on threadController. The isDisposed check matters because removing this listener is
     * itself posted to the main thread, so events can still arrive after disposal.
     */
    private val optionsListener = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            if (isDisposed) return
            updateTutorialState()
            threadController.postRunnable(object : HostTask {
                override fun run() {
                    relayout()
                }
            })
        }
    }

    /**
     * menuButton and secondaryPanel are created only inside onResize, and only when the stage is
     * not portrait; they stay null in portrait until the first landscape layout, and dispose
     * clears them.
     */
    private var menuButton: PressButton? = null
    private var secondaryPanel: PressButton? = null
    /**
     * Starts true, so controls stay usable until the first posted updateTutorialState runs after
     * createChildren.
     */
    private var bottomBarEnabled: Boolean = true

    /**
     * Must run on the main thread, which the assert enforces. Controls stay off until the tutorial
     * is complete, unless the debug, screenshot or presentation flag is set. The HUD update itself
     * is posted to threadController and skipped once the screen is disposed.
     */
    private fun updateTutorialState() {
        Platform.mainThread().assertThread()
        bottomBarEnabled = GeneralOptions.isTutorialComplete || DebugFlags.isDebugMode ||
                DebugFlags.isScreenshotMode || DebugFlags.isPresentationMode
        threadController.post {
            if (isDisposed) return@post
            updateBottomBarEnabled()
        }
    }

    /**
     * Needs both the tutorial flag and regular mode; onResize calls this too, so a change of mode
     * takes effect on the next layout even without an options event.
     */
    private fun updateBottomBarEnabled() {
        hud.setControlsEnabled(bottomBarEnabled && isRegularMode())
    }

    /**
     * Only creates and attaches views; positions are set later in onResize. hud receives
     * timeBarContainer, header and actions in that order, and onResize later inserts forecastPanel
     * using the index of timeBarContainer.
     */
    override fun createChildren() {
        header = HeaderView(this)
        topBar = TopBarComponent()

        val bottomBar = Rectangle()
        bottomBar.name = "bottomBar"
        this.bottomBar = bottomBar

        forecastPanelController = HomeScreenController(view)
        timeBarController = InfoViewController(view)
        timeIndicatorController = MomentBarController(this)

        val momentModel = view.locationHolder.momentModel
        val inspector = PhoneInspector(momentModel)
        val actionsController = ActionsController(momentModel)
        inspectorFolderController = InspectorFolderController(this, inspector, actionsController)

        infoFlowController = ScreenController(this)
        liveButtonController = LiveButtonController(this)
        precipitationChanceController = PrecipitationChanceButton(this)
        // stageListener follows size changes of this container and of bottomContainer; both
        // subscriptions are removed again in doBeforeChildrenDispose.
        precipitationChanceController.container.onSizeChange.add(stageListener)
        landscapeViewButtonsController = EditButtonsPanel(this)
        alarmPromptController = SnoozePanel(this)
        timeBarContainer = DisplayContainer()

        hud.addChild(timeBarContainer)
        hud.addChild(header)
        hud.addChild(actions)

        // Hands the time bar view to the forecast view before that view is added to actions.
        forecastPanelController.getView().timeBar = timeBarController.getOrCreateView()

        actions.addChild(forecastPanelController.getView())
        actions.addChild(timeBarController.view)
        actions.addChild(timeIndicatorController.ensureView())
        actions.addChild(infoPanel)

        landscapeButton = LandscapeButton(view)
        landActionsButton = LandscapeActionsButton(view)
        reportWeatherButton = ReportWeatherButton(view)
        radarButton = RadarButton(view)
        actions.addChild(bottomContainer)
        bottomContainer.onSizeChange.add(stageListener)

        // Starts hidden. onResize reads its visibility before placing it, so it takes space in the
        // right column only after something else makes it visible.
        val alertButton = WarningButton(view)
        alertButton.isVisible = false
        alertButton.setHideWhenUnknown(true)
        alertButton.onVisibilityChange.subscribe(eventHandler)
        this.alertButton = alertButton

        addChild(leftBottomContainer)
        addChild(bottomPanel)

        // The HUD opens expanded or collapsed according to the stored UI option.
        hud.setExpanded(UiOptions.hud.isVisible)

        // Deferred to the main thread, where updateTutorialState asserts it runs. The options
        // listener is added only after the first tutorial state is computed. The isDisposed check
        // covers a disposal that happens before this post runs.
        Platform.mainThread().post {
            if (isDisposed) return@post
            updateTutorialState()
            YoModel.options.onChange.add(optionsListener)
        }
    }

    /**
     * Work runs only when isInitialized(), because these fields are set by createChildren. Size
     * listeners are removed before their sources are disposed.
     */
    override fun doBeforeChildrenDispose() {
        if (isInitialized()) {
            header.dispose()
            forecastPanelController.dispose()
            timeBarController.dispose()
            timeIndicatorController.dispose()
            inspectorFolderController.dispose()
            infoFlowController.dispose()
            liveButtonController.dispose2()

            precipitationChanceController.container.onSizeChange.remove(stageListener)
            precipitationChanceController.dispose()
            landscapeViewButtonsController.attachListeners()
            bottomContainer.onSizeChange.remove(stageListener)
            landscapeButton.dispose()
            landActionsButton.dispose()
            reportWeatherButton.dispose()
            radarButton.dispose()

            // popupController exists only if onResize created it. windowListener was subscribed
            // only when the popup was interactive, so the has() check guards the removal.
            val popupController = popupController
            if (popupController != null) {
                if (popupController.onTap.has(windowListener)) {
                    popupController.onTap.remove(windowListener)
                }
                popupController.dispose()
            }

            // Posted to the main thread, matching the thread where createChildren added the
            // listener.
            Platform.mainThread().post { YoModel.options.onChange.remove(optionsListener) }

            val menuButton = menuButton
            if (menuButton != null) {
                menuButton.clicked.remove(themeListener)
                this.menuButton = null
            }

            secondaryPanel = null

            alertButton.onVisibilityChange.unsubscribe(eventHandler)
        }
        super.doBeforeChildrenDispose()
    }

    /**
     * Stacks views downward from a running top. After the bars, leftBottom and rightBottom hold
     * the next free y of the left and right columns as Ints, and maxBottom holds the lowest edge
     * reached. Both portrait and landscape stages, and right-to-left text (rs), reshape this flow.
     */
    override fun onResize() {
        super.onResize()
        updateBottomBarEnabled()

        val rs = Localizer.isRtl
        val stage = checkNotNull(view.stage)
        val model = view.locationHolder
        val hudVisible = hud.isExpanded()
        val uiManager = stage.uiManager
        val dpr = uiManager.scale
        val manifest = landscape.requiredInfo.manifest
        val screenWidth = width
        val screenHeight = height

        // A NaN or zero size only logs a warning and returns, so views keep their previous
        // positions until the next resize.
        if (screenWidth.isNaN() || screenHeight.isNaN() || screenWidth == 0f || screenHeight == 0f) {
            Log.warning("AppPhoneScreen.doLayout(), width=$screenWidth, height=$screenHeight")
            return
        }

        val topInset = view.safeInsets.top

        val background = background
        if (background.parent != null) {
            background.setSize(width, height)
        }

        val spacer = bottomSpacer
        // The spacer appears only on a landscape stage with a nonzero top inset. It fills the
        // inset strip and starts the stack below it; in portrait the header absorbs the inset
        // instead.
        val spacerVisible = !stage.isPortrait && topInset != 0f
        DisplayUtil.setChildAttached(hud, spacer, spacerVisible)
        var top: Float
        if (spacerVisible) {
            spacer.x = 0f
            spacer.y = 0f
            bottomSpacer.setSize(width, topInset)
            top = topInset
        } else {
            top = 0f
        }

        val header = header
        this.header.setTopOffset(topInset)
        // Header height includes the inset: with topInset 24 and dpr 2 it is floor(24 + 112) =
        // 136.
        val headerVisible = stage.isPortrait && getTime() != 2
        header.isVisible = headerVisible
        if (headerVisible) {
            header.x = 0f
            header.y = floor(top)
            header.setSize(screenWidth, floor(topInset + 56.0 * dpr).toFloat())
            top += header.height
        }

        // Width is set before validate so the measured height used to advance top matches the new
        // width.
        val weatherVisible = getTime() != 2
        val weather = forecastPanelController.getView()
        weather.isVisible = weatherVisible
        if (weatherVisible) {
            weather.isEnabled = isRegularMode()
            forecastPanelController.weatherView.setPortrait(stage.isPortrait)
            weather.width = screenWidth
            weather.validate()
            weather.x = 0f
            weather.y = floor(top)
            top += weather.height
        }

        val timeBarVisible = stage.isPortrait && getTime() != 2
        val timeBar = timeBarController.view
        timeBar.isVisible = timeBarVisible
        if (timeBarVisible) {
            timeBar.isEnabled = isRegularMode()
            timeBar.width = screenWidth
            timeBar.validate()
            timeBar.x = 0f
            timeBar.y = floor(top)
            top += timeBar.height
        }

        // When getTime() returns 2, content starts at screenHeight - screenWidth (1600 by 900
        // gives 700). Otherwise it starts below the bars just stacked.
        var contentBottom = if (getTime() == 2) screenHeight - screenWidth else top

        // The landscape's loading panel (its progress, error and retry) under the bars.
        val landscapePanel = checkNotNull(landscapeHudController.getPanel())
        if (landscapePanel.isVisible) {
            landscapePanel.x = 0f
            landscapePanel.y = contentBottom
        }

        // The HUD's minimum bottom is the content line before the forecast panel opens. The left
        // column starts spacingY below it.
        val minHudBottom = contentBottom.toInt()
        var leftBottom = (spacingY + contentBottom).toInt()

        val forecastPanel = inspectorFolderController.forecastPanel
        // Attached on the first layout into actions, at the index of timeBarContainer within hud's
        // children.
        if (forecastPanel.parent == null) {
            val index = hud.children.indexOf(timeBarContainer)
            DisplayUtil.setChildAttached(actions, forecastPanel, true, index)
        }
        if (needsLayout) {
            forecastPanel.invalidateLayout()
        }

        forecastPanel.isVisible = true
        forecastPanel.isEnabled = isRegularMode()
        // Takes touches only when the HUD is collapsed or the stage is portrait, getTime() is not
        // 2, and the panel is enabled.
        forecastPanel.isInteractive = (!hudVisible || stage.isPortrait) && getTime() != 2 && forecastPanel.isEnabled

        val forecastHeader = forecastPanel.headerBar
        forecastHeader.setExpandable(getTime() != 2)
        forecastHeader.update()

        val showActions = stage.isPortrait && hudVisible && getTime() == 0
        val actionsController = inspectorFolderController.actionsController
        actionsController.setShowActions(showActions)
        actionsController.validate()

        forecastPanel.width = screenWidth
        forecastPanel.setHorizontalPadding(spacingX.toInt())
        forecastPanel.validate()
        forecastPanel.x = 0f
        forecastPanel.y = spacingY + contentBottom
        val forecastBottom = forecastPanel.y + forecastPanel.height

        // An open panel pushes the left column and contentBottom below it; when closed, the left
        // column keeps its place under the bars.
        if (forecastPanel.isOpen()) {
            leftBottom = (spacingY + forecastBottom).toInt()
            contentBottom = forecastBottom
        }
        // Test layout reserves extra height: 150*dpr in portrait or 120*dpr in landscape, so dpr 2
        // in portrait adds 300.
        val minBottom = if (DebugFlags.isTestLayout) {
            minHudBottom + ((if (stage.isPortrait) 150 else 120) * dpr).toInt()
        } else {
            minHudBottom
        }
        // The minimum height is measured from below the top inset.
        hud.setMinHeight(minBottom - topInset)

        var timeTop = forecastBottom.toInt()
        var maxBottom = timeTop.toFloat()
        var rightBottom: Int
        // In RTL the columns swap. With leftBottom 120, forecastBottom 300 and spacingY 10,
        // rightBottom becomes 120 and leftBottom 310. Without RTL, rightBottom is 310 and
        // leftBottom keeps its value.
        if (rs) {
            val max = max(leftBottom, (forecastBottom + spacingY).toInt())
            rightBottom = leftBottom
            leftBottom = max
        } else {
            rightBottom = (forecastBottom + spacingY).toInt()
        }

        val timeIndicator = timeIndicatorController.ensureView()
        timeIndicator.isVisible = true
        timeIndicator.isEnabled = isRegularMode()
        timeIndicator.validate()

        var indicatorX = spacingX
        val indicatorY: Float
        // With the panel closed, the indicator sits at the top of the left column (the right
        // column in RTL), and timeTop and maxBottom move to its bottom. With the panel open, it
        // sits spacingY below the bars.
        if (!forecastPanel.isOpen()) {
            indicatorY = if (rs) rightBottom.toFloat() else leftBottom.toFloat()
            timeTop = (indicatorY + timeIndicator.height).toInt()
            val bottomLine = timeTop.toFloat()
            if (bottomLine > maxBottom) maxBottom = bottomLine
        } else {
            indicatorY = top + spacingY
        }

        // With the HUD visible and the panel open, the indicator is parked off the left edge by
        // its width plus 30*dpr. Otherwise its column cursor moves below it.
        if (hudVisible && forecastPanel.isOpen()) {
            indicatorX = -timeIndicator.width - 30 * dpr
        } else if (rs) {
            rightBottom = max(rightBottom, (timeTop + spacingY).toInt())
        } else {
            leftBottom = (timeTop + spacingY).toInt()
        }

        timeIndicator.x = indicatorX.toInt().toFloat()
        timeIndicator.y = indicatorY.toInt().toFloat()

        // The popup is needed when getTime() returns 2 or the stage is landscape. It is created
        // once, then only shown or hidden, and is never detached here.
        val needPopupController = getTime() == 2 || !stage.isPortrait

        if (needPopupController && popupController == null) {
            val textController = PopupController(view)
            textController.setPadding(20 * dpr)
            textController.height = 32 * dpr
            textController.isInteractive = getTime() == 0
            if (textController.isInteractive) {
                textController.onTap.subscribe(windowListener)
            }
            actions.addChild(textController)
            popupController = textController
        }

        // The popup sits on the indicator's row, to its right. When getTime() returns 2 it moves
        // to the left edge, below timeTop.
        var popupX = timeIndicator.x + timeIndicator.width + spacingX
        var popupY = timeIndicator.y
        if (getTime() == 2) {
            popupX = spacingX
            popupY = spacingY + timeTop
        }

        val bubbleController = popupController
        if (bubbleController != null) {
            bubbleController.isVisible = needPopupController
            if (needPopupController) {
                bubbleController.isEnabled = isRegularMode()
                val currentController = checkNotNull(popupController)
                val label = currentController.label
                val theme = checkNotNull(uiManager.theme)
                val portraitFont = theme.mediumFontStyle
                val font = if (!stage.isPortrait) theme.smallFontStyle else portraitFont
                // The text is relaid only when the font actually changes: small on a landscape
                // stage, medium in portrait.
                if (label.fontStyle != font) {
                    label.fontStyle = font
                    bubbleController.relayoutText()
                }
                bubbleController.validate()
                bubbleController.x = floor(popupX)
                bubbleController.y = popupY
                currentController.setAnchorY(popupY)
                // The popup's bottom extends the column it belongs to, the right column in RTL and
                // the left otherwise.
                val popupBottom = popupY + (bubbleController.height + spacingY)
                if (rs) {
                    rightBottom = max(rightBottom, popupBottom.toInt())
                } else {
                    leftBottom = max(leftBottom, popupBottom.toInt())
                }
                bubbleController.update()
            }
        }

        alertButton.setLabelVisible(!hudVisible)
        val button = alertButton
        // Visibility is read before attaching, so an attached but hidden button does not move
        // rightBottom.
        val wasVisible = button.isVisible
        DisplayUtil.setChildAttached(actions, button, true)
        if (wasVisible) {
            button.update()
            button.x = width - button.width - spacingX
            button.y = rightBottom.toFloat()
            rightBottom = (button.y + button.height + spacingY).toInt()
        }

        val panel = infoPanel
        if (panel.isVisible) {
            panel.isEnabled = isRegularMode()
            panel.x = spacingX
            panel.y = rightBottom.toFloat()
            // In portrait the panel spans the width in two columns. In landscape it takes half the
            // width in one column.
            infoPanel.setColumnCount(if (stage.isPortrait) 2 else 1)
            panel.width = if (stage.isPortrait) width - spacingX * 2f else width / 2f
            panel.validate()
            // When the HUD is collapsed the panel is still laid out but made transparent, and it
            // does not advance any cursor.
            panel.alpha = if (hud.isExpanded()) 1f else 0f
            if (hud.isExpanded()) {
                val panelBottom = panel.y + panel.height + spacingY
                // In portrait both cursors move below the full-width panel. In landscape only the
                // left cursor moves, or the right one in RTL.
                if (stage.isPortrait) {
                    if (panelBottom > maxBottom) maxBottom = panelBottom
                    if (rs) {
                        leftBottom = panelBottom.toInt()
                    } else {
                        rightBottom = panelBottom.toInt()
                    }
                }
                if (rs) {
                    rightBottom = panelBottom.toInt()
                } else {
                    leftBottom = panelBottom.toInt()
                }
            }
        }

        val timelineView = topCenterController.view
        if (timelineView.parent == null) {
            actions.addChild(timelineView)
        }
        val half = 2f
        val centerX = screenWidth / half
        // The timeline is centred horizontally on contentBottom, which is below the forecast panel
        // when that panel is open.
        topCenterController.setPosition(centerX.toInt().toFloat(), contentBottom)

        // This button exists only when getTime() returns 2 and the moment is not live. It is
        // created lazily and stacked below maxBottom, which then moves to its bottom.
        val inspectorVisible = getTime() == 2 && !model.momentModel.moment.isLive()
        if (inspectorVisible && inspectorTimeline == null) {
            val timelineButton = WeatherForecastButton()
            actions.addChild(timelineButton)
            inspectorTimeline = timelineButton
        }

        val forecastButton = inspectorTimeline
        if (forecastButton != null) {
            forecastButton.isVisible = inspectorVisible
            if (inspectorVisible) {
                val buttonX = spacingX
                val buttonY = floor(maxBottom.toDouble() + spacingY).toFloat()
                forecastButton.validate()
                forecastButton.x = floor(buttonX)
                forecastButton.y = buttonY
                maxBottom = buttonY + forecastButton.height
                forecastButton.update()
            }
        }

        val left = spacingX
        val liveContainer = liveButtonController.buttonContainer
        val liveButton = liveButtonController.liveButton
        if (liveContainer.parent == null) {
            actions.addChild(liveContainer)
        }
        liveContainer.validate()
        // The live button sits at the left edge, or at the right edge in RTL. Its hidden x lies
        // 3*dpr beyond the same edge; for example, in LTR with dpr 3 it is -containerWidth - 9.
        liveButtonController.setLiveX(if (rs) (width - liveButton.width - spacingX).toInt() else left.toInt())
        liveButtonController.setHiddenX((if (rs) width + 3 * dpr else -liveContainer.width - 3 * dpr).toInt())
        liveButtonController.updatePosition()
        // The live button tops the left column; liveBottom feeds both maxBottom and the landscape
        // content top.
        val liveTop = leftBottom.toFloat()
        liveContainer.y = liveTop.toInt().toFloat()
        val liveBottom = (liveTop + (liveContainer.height + spacingY)).toInt().toFloat()
        if (liveBottom > maxBottom) maxBottom = liveBottom

        // left bottom container
        val bottomLeft = leftBottomContainer
        liveButtonController.refresh()
        val landscapeContentTop: Float
        // The left-bottom container sits under the live button only when it has children. Its
        // bottom becomes the content top used on a landscape stage.
        if (leftBottomContainer.children.isNotEmpty()) {
            bottomLeft.validate()
            bottomLeft.x = if (rs) width - bottomLeft.width - spacingX else left
            bottomLeft.y = liveBottom
            landscapeContentTop = bottomLeft.height + spacingY + liveBottom
        } else {
            landscapeContentTop = liveBottom
        }

        // Every button that exists follows regular mode; listOfNotNull skips the menu and
        // secondary buttons before they are created.
        listOfNotNull(landscapeButton, landActionsButton, reportWeatherButton, radarButton, menuButton, secondaryPanel, testButton).forEach { it.isEnabled = isRegularMode() }
        if (DebugFlags.isDebugMode) {
            val testButton = testButton
            if (testButton.parent == null) {
                bottomContainer.addChild(testButton)
            }
        }

        val showSecondary = !stage.isPortrait
        // Created on the first landscape layout and inserted before landscapeButton. It is
        // detached in portrait but kept for reuse.
        if (showSecondary && secondaryPanel == null) {
            secondaryPanel = WarningButton(view)
        }
        val secondaryPanel = secondaryPanel
        if (secondaryPanel != null) {
            val index = bottomContainer.children.indexOf(landscapeButton)
            DisplayUtil.setChildAttached(bottomContainer, secondaryPanel, showSecondary, index)
        }

        val landscapeButton = landscapeButton
        if (landscapeButton.parent == null) {
            bottomContainer.addChild(landscapeButton)
        }

        val landActionsButton = landActionsButton
        if (landActionsButton.parent == null) {
            bottomContainer.addChild(landActionsButton)
        }

        val reportWeatherButton = reportWeatherButton
        // Report and radar buttons are added only while visible; this method never removes them
        // again.
        if (reportWeatherButton.isVisible && reportWeatherButton.parent == null) {
            bottomContainer.addChild(reportWeatherButton)
        }

        val radarButton = radarButton
        if (radarButton.isVisible && radarButton.parent == null) {
            bottomContainer.addChild(radarButton)
        }

        // A landscape-only menu button, built once with padding of 4*dpr. Its click opens the menu
        // through themeListener; in portrait it is only hidden.
        val showMenu = !stage.isPortrait
        var menuButton = menuButton
        if (showMenu && menuButton == null) {
            menuButton = PressButton()
            val atlas = LandscapeStage.getInstance().uiAtlas
            menuButton.setTypeName("round-button")
            menuButton.clicked.add(themeListener)
            bottomContainer.addChild(menuButton)
            menuButton.isPressable = true
            menuButton.setNewSkin(Sprite2(atlas.getTexture("ic_more_vert_white_24dp")))
            val padding = 4 * dpr
            menuButton.setPaddingLeft(padding)
            menuButton.setPaddingRight(padding)
            menuButton.setLimits(hudReadConflict)
            this.menuButton = menuButton
        }
        menuButton?.isVisible = showMenu

        val container = bottomContainer
        // Shown only when it has children, getTime() returns 0 and stageMode is not 2. It goes to
        // the right edge, or the left in RTL. It pushes the right column down only while the HUD
        // is expanded.
        val containerVisible = bottomContainer.children.isNotEmpty() && getTime() == 0 && view.stageMode != 2
        container.isVisible = containerVisible
        if (containerVisible) {
            container.validate()
            container.x = if (rs) spacingX else width - container.width - spacingX
            val containerY = rightBottom.toFloat()
            container.y = containerY
            if (hud.isExpanded()) {
                rightBottom = (containerY + container.height + spacingY).toInt()
                val bottomLine = rightBottom.toFloat()
                if (bottomLine > maxBottom) maxBottom = bottomLine
            }
        }

        // A pending, visible prompt spans the full width at the right column's cursor. Otherwise a
        // prompt already shown is detached.
        val promptView = if (alarmPromptController.isPending) alarmPromptController.view else null
        if (promptView != null && promptView.isVisible) {
            if (promptView.parent == null) {
                actions.addChild(promptView)
            }
            promptView.x = 0f
            promptView.y = rightBottom.toFloat()
            promptView.width = width
            promptView.validate()
            rightBottom += (promptView.height + spacingY).toInt()
            val bottomLine = rightBottom.toFloat()
            if (bottomLine > maxBottom) maxBottom = bottomLine
        } else if (alarmPromptController.isShown) {
            val prompt = alarmPromptController.view
            prompt.parent?.removeChild(prompt)
        }

        val precipitationButton = precipitationChanceController.container
        if (precipitationButton.isVisible) {
            precipitationButton.isEnabled = isRegularMode()
            if (precipitationButton.parent == null) {
                actions.addChild(precipitationButton)
            }
            precipitationButton.validate()
            precipitationButton.x = if (rs) left.toInt().toFloat() else (width - precipitationButton.width - spacingX).toInt().toFloat()
            val buttonY = rightBottom.toFloat()
            precipitationButton.y = buttonY
            rightBottom = (buttonY + precipitationButton.height + spacingY).toInt()
            val bottomLine = rightBottom.toFloat()
            if (bottomLine > maxBottom) maxBottom = bottomLine
        }

        val editButtons = landscapeViewButtonsController.container
        // Edit buttons take visible and hidden x positions, the hidden one just off screen. Their
        // y is the right cursor, but only maxBottom grows, so later items in that column would
        // overlap them.
        if (landscapeViewButtonsController.panelVisible) {
            if (editButtons.parent == null) {
                actions.addChild(editButtons)
            }
            editButtons.validate()
            landscapeViewButtonsController.setVisibleX((if (!rs) width - editButtons.width - spacingX else left).toInt())
            landscapeViewButtonsController.setHiddenX((if (rs) -editButtons.width else width).toInt())
            val buttonsY = rightBottom.toFloat()
            editButtons.y = buttonsY
            val bottomLine = (buttonsY + editButtons.height + spacingY).toInt().toFloat()
            if (bottomLine > maxBottom) maxBottom = bottomLine
        }

        // On a landscape stage the content starts below the left column; in portrait it starts
        // below everything stacked so far.
        if (!stage.isPortrait) {
            contentTop = landscapeContentTop
        }
        if (stage.isPortrait) {
            contentTop = maxBottom
        }

        val flowTop = flowTop
        val flowView = infoFlowController.infoContainer
        if (flowView.parent == null) {
            actions.addChild(flowView)
        }
        flowView.isVisible = isRegularMode()
        infoFlowController.layoutItems(flowTop)
        // debugTop defaults to the bottom of the info flow and is overridden below when the nano
        // monitor shows.
        var debugTop = flowTop + infoFlowController.infoContainer.height

        val visible = DebugOptions.isNanoMonitorVisible
        val nanoMonitorView = nanoMonitor
        if (visible && nanoMonitorView.parent == null) {
            addChild(nanoMonitorView)
        }
        nanoMonitorView.isVisible = visible
        if (visible) {
            nanoMonitorView.validate()
            // The monitor sits at half the screen height, or lower if the live button ends below
            // that point.
            debugTop = max(liveBottom + spacingY, screenHeight / 2f)
            nanoMonitorView.y = debugTop
        }

        // The HUD is sized to exactly the lowest stacked edge.
        hud.setSize(width, maxBottom)

        val overlayCopyright = manifest.toOverlayCopyrightBar && !landscapeModel.hasNativeWindow()

        copyrightBar.isVisible = stage.isPortrait && UiOptions.toShowCopyrightBar &&
                !GeneralOptions.isImmersiveMode &&
                !DebugFlags.isScreenshotMode &&
                !DebugFlags.isPresentationMode &&
                getTime() == 0
        copyrightBar.setOverlay(overlayCopyright)

        val navigationBarHeight = view.safeInsets.bottom
        val showBottomBar = navigationBarHeight != 0 && getTime() == 0 && !YoModel.licenseManager.isFree()

        DisplayUtil.setChildAttached(this, bottomBar, showBottomBar)
        var bottomOffset: Float
        if (showBottomBar) {
            val barAlpha = if (overlayCopyright) copyrightBar.opacity else 1f
            val bar = bottomBar
            bar.x = 0f
            bottomOffset = navigationBarHeight.toFloat()
            bar.y = screenHeight - bottomOffset
            bar.setSize(width, bottomOffset)
            bar.alpha = barAlpha
            bar.color = 0
        } else {
            bottomOffset = 0f
        }

        val copyright = copyrightBar
        if (copyrightBar.isVisible) {
            val barHeight = 20 * dpr
            copyright.height = if (overlayCopyright) 60 * dpr else barHeight
            if (copyright.parent == null) {
                addChild(copyright)
            }
            copyright.isEnabled = isRegularMode()
            copyright.width = screenWidth
            copyright.validate()
            copyright.x = 0f
            copyright.y = floor(screenHeight - copyright.height - bottomOffset)
            bottomOffset += barHeight
        }

        val bottomSpace = bottomOffset + bottomInset

        // layout debugger button
        if (debugPanelController.isActive()) {
            val debugButton = debugPanelController.button
            if (debugButton.isVisible) {
                if (debugButton.parent == null) {
                    addChild(debugButton)
                }
                if (debugButton.isVisible) {
                    debugButton.validate()
                    val buttonX = (centerX - debugButton.width / half).toInt().toFloat()
                    // position it at 1/4 of available area
                    val buttonY = (screenHeight - bottomSpace - debugTop - debugButton.height) * 1 / 4f + debugTop
                    val gap = spacingY
                    val y = if (buttonY <= debugTop + gap) debugTop + gap else buttonY
                    debugButton.x = buttonX
                    debugButton.y = y.toInt().toFloat()
                }
            } else {
                debugButton.parent?.removeChild(debugButton)
            }
        }

        val offsetTop = 0f
        // bottomLine is the lowest y left free above the bottom bars and inset.
        val bottomLine = offsetTop + screenHeight - bottomSpace

        // The badge is hidden on a landscape stage on tablets. It starts on its first attach and
        // is later only shown or hidden.
        val showBadge = !(BuildFlags.isTablet() && !stage.isPortrait) &&
                GeneralOptions.haveFun.isEnabled && isRegularMode()
        val badge = eventBox
        if (showBadge && badge.parent == null) {
            addChild(badge)
            eventBox.start()
        }
        badge.isVisible = showBadge
        if (showBadge) {
            badge.validate()
            badge.y = bottomLine - badge.height
        }

        val panel2 = bottomPanel
        // The bottom panel spans the width minus both margins and rests spacingY above bottomLine.
        if (bottomPanel.children.isNotEmpty()) {
            panel2.validate()
            panel2.y = bottomLine - (panel2.height + spacingY)
            panel2.x = spacingX
            panel2.width = screenWidth - spacingX * half
        }

        // With dpr 2, the minimum width is 520 in portrait and 0 in landscape; the preferred width
        // is 546.
        val sidePanelWidth = if (stage.isPortrait) 260 * dpr else 0f
        sidePanelController.setMinWidth(sidePanelWidth)
        sidePanelController.setPreferredWidth((273 * dpr).toInt())

        val nest = landscapeHost.nest
        val nestWidth = width - 0
        var nestHeight = screenHeight.toInt() - offsetTop * 2f
        if (getTime() == 0) {
            nestHeight -= bottomSpace
        }
        nest.setOrientation((screenHeight - bottomSpace).toInt())
        val nestOffset = 0f + offsetTop
        nest.setBounds(nestOffset, nestOffset, nestWidth, if (overlayCopyright) screenHeight else nestHeight)
        nest.refresh()
        // The clip follows the nest's new size, so refresh must run first.
        nest.clipRect = Rect2(0f, 0f, nest.width, nest.height)
        threadController.flush()

        val game = game
        game?.setViewport(0f, 0f, nestWidth, nestHeight)

        if (DebugFlags.isDebugMode) {
            val colorOverlay = colorOverlay
            DisplayUtil.setChildAttached(this, colorOverlay, showBadge)
            if (showBadge) {
                // The overlay is 82*dpr tall and aligned to the bottom edge of the nest.
                val overlayHeight = dpr * 82f
                ColorTransforms.tint(colorOverlay.requestColorTransform(), 0, 1f)
                colorOverlay.applyColorTransform()
                colorOverlay.resize(screenWidth.toInt(), overlayHeight.toInt())
                colorOverlay.x = 0f
                colorOverlay.y = nest.y + nest.height - overlayHeight
            }
        }
    }

    /**
     * Subscribed to the menu button's clicks; it posts to the main thread and opens the menu
     * there.
     */
    private val themeListener = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            Platform.mainThread().post { view.menuController.openMenu() }
        }
    }
}
