package app.tablet

import app.snooze.SnoozePanel
import app.ui.skin.WinScreenPanel
import window.AppWindow
import header.HeaderView
import core.DebugFlags
import core.HostTask
import core.Log
import core.Platform
import indicator.TimeIndicatorModel
import app.ui.scheme.LandscapeGlView
import i18n.Localizer
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.Rect2
import rs.lib.mp.pixi.Rectangle
import weather.WeatherModel
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.DebugOptions
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.options.UiOptions
import kotlin.math.floor
import kotlin.math.max

class TabletScreenController(view: LandscapeGlView) : LandscapeHud(view) {
    // Options changes re-evaluate the tutorial mode and then request a refresh
    private val optionsListener = object : ObjectEventListener<Any?> {
        // Ignored once disposed. Otherwise it re-reads the tutorial flags and posts invalidate
        // through threadController, so the refresh happens in a separately posted task.
        override fun onEvent(value: Any?) {
            if (isDisposed) return
            applyTutorialMode()

            threadController.postRunnable(object : HostTask {
                override fun run() {
                    invalidate()
                }
            })
        }
    }

    // The hud's parts are laid out in the info panel; the landscape's actions are the win panel.
    override val actionsPanel: WinScreenPanel
        get() = winScreenPanel

    /**
     * Applies the tutorial mode once before subscribing, so the HUD reflects the current options
     * even if no change event ever fires. It does nothing if the HUD was disposed before this
     * posted call ran.
     */
    private fun registerOptionsListener() {
        if (isDisposed) return
        applyTutorialMode()
        YoModel.options.onChange.add(optionsListener)
    }

    private fun unregisterOptionsListener() {
        YoModel.options.onChange.remove(optionsListener)
    }

    /**
     * Tutorial counts as done when the option says so or in demo or screenshot runs. The flag is
     * computed now but applied in a posted task that checks disposal again, because the HUD may be
     * disposed before that task runs.
     */
    private fun applyTutorialMode() {
        val tutorialDone = GeneralOptions.isTutorialComplete
                || DebugFlags.isDemo
                || DebugFlags.isScreenshot
        threadController.postRunnable(object : HostTask {
            override fun run() {
                if (isDisposed) return
                hud.setTutorialMode(tutorialDone)
            }
        })
    }

    override fun createChildren() {
        this.header = HeaderView(this)
        val bottomBar = Rectangle()
        bottomBar.name = "bottomBar"
        this.bottomBar = bottomBar
        forecastPanelController = HomeScreenController(view)
        timeBarController = InfoViewController(view)
        timeIndicatorController = MomentBarController(this)
        val momentModel = view.locationHolder.momentModel
        // The clickable, interactive weather model and the time indicator model both share the
        // location's moment model and are handed to the inspector folder.
        val weatherModel = WeatherModel(momentModel)
        weatherModel.isClickable = true
        weatherModel.isInteractive = true
        val timeIndicatorModel = TimeIndicatorModel(momentModel)
        inspectorFolderController = InspectorFolderController(this, weatherModel, timeIndicatorModel)
        infoFlowController = ScreenController(this)
        this.liveButtonController = LiveButtonController(this)
        precipitationChanceController = PrecipitationChanceButton(this)
        // Size changes of the precipitation button feed stageListener. This subscription is
        // removed again in doBeforeChildrenDispose.
        precipitationChanceController.container.onSizeChange.add(stageListener)

        val editButtonsPanel = EditButtonsPanel(this)
        this.landscapeViewButtonsController = editButtonsPanel
        alarmPromptController = SnoozePanel(this)
        timeBarContainer = DisplayContainer()
        hud.addChild(timeBarContainer)
        hud.addChild(header)
        hud.addChild(infoPanel)
        // The forecast view receives the time bar view, created on demand, and that same view is
        // attached to infoPanel two lines later.
        forecastPanelController.getView().timeBar = timeBarController.getOrCreateView()
        infoPanel.addChild(forecastPanelController.getView())
        infoPanel.addChild(timeBarController.view)
        infoPanel.addChild(timeIndicatorController.ensureView())
        infoPanel.addChild(winScreenPanel)
        reportWeatherButton = ReportWeatherButton(view)
        radarButton = RadarButton(view)
        landscapeButton = LandscapeButton(view)
        landActionsButton = LandscapeActionsButton(view)
        infoPanel.addChild(buttonContainer)
        buttonContainer.onSizeChange.add(stageListener)
        val alertButton = WarningButton(view)
        // The alert button starts hidden and is not attached here: onResize attaches it to
        // infoPanel on every pass. Clicks call windowListener.
        alertButton.isVisible = false
        alertButton.setAlertEnabled(true)
        alertButton.clicked.listen { windowListener() }
        this.alertButton = alertButton
        addChild(hudReadConflict)
        addChild(leftContainer)
        this.hud.setGlassVisible(UiOptions.hud.isVisible)
        val mainThread = Platform.getMainThread()
        // Registration is posted to the main thread, so the first tutorial mode is applied after
        // createChildren returns.
        mainThread.post { this.registerOptionsListener() }
    }

    override fun doBeforeChildrenDispose() {
        // Child controllers are disposed only while isActive, but super.doBeforeChildrenDispose
        // runs in every case.
        if (isActive) {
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
            buttonContainer.onSizeChange.remove(stageListener)
            reportWeatherButton.dispose()
            radarButton.dispose()
            landscapeButton.dispose()
            landActionsButton.dispose()
            winScreenPanel.dispose()
            val mainThread = Platform.getMainThread()
            // Unregistration is posted to the main thread, matching the posted registration in
            // createChildren.
            mainThread.post { this.unregisterOptionsListener() }
        }
        super.doBeforeChildrenDispose()
    }

    override fun onResize() {
        super.onResize()
        val stage = this.stage
        // A missing stage throws IllegalStateException, and a null landscape throws at the next
        // statement, before any layout happens.
        if (stage == null) error("Required value was null.")
        val isRtl = Localizer.isRtl
        val scale = stage.hitTester.scale
        val portraitMode = hud.isPortrait
        val manifest = landscape!!.requiredInfo.manifest
        val width = this.width
        val height = this.height
        // With a zero width or height the warning is logged and every child keeps its previous
        // position.
        if (width == 0.0f || height == 0.0f) {
            Log.warn("AppTabletScreenController.afterPreload(), stage.width=" + width + ", stage.height=" + height)
            return
        }

        val topInset = view.safeInsets.top

        val bg = background
        // The background is sized only while it is attached.
        if (bg.parent != null) {
            bg.setSize(this.width, this.height)
        }

        val topBar = header
        header.setTopOffset(topInset)
        // When getTime() returns 2, the header, forecast panel and time bar are all hidden and y
        // stays 0. Otherwise y accumulates each shown element's height.
        val showTopBar = getTime() != 2
        topBar.isVisible = showTopBar
        var y: Float
        if (showTopBar) {
            topBar.x = 0.0f
            topBar.y = floor(0.0).toFloat()
            // The header height covers the top inset plus 64 scaled units, floored. For example,
            // inset 24 and scale 2 give 152, and y starts below that.
            topBar.setSize(width, floor(topInset + 64.0 * scale).toFloat())
            y = topBar.height + 0.0f
        } else {
            y = 0.0f
        }

        val forecastPanel = forecastPanelController.getView()
        val showForecastPanel = getTime() != 2
        forecastPanel.isVisible = showForecastPanel
        if (showForecastPanel) {
            forecastPanel.isEnabled = isRegularMode()
            forecastPanelController.panelController.setTime(stage.time)
            forecastPanel.width = width
            // The panel is validated after its width is set, so its height is current before y
            // advances by it.
            forecastPanel.validate()
            forecastPanel.x = 0.0f
            forecastPanel.y = floor(y)
            y += forecastPanel.height
        }

        val timeBar = timeBarController.view
        val showTimeBar = getTime() != 2
        timeBar.isVisible = showTimeBar
        if (showTimeBar) {
            timeBar.isEnabled = isRegularMode()
            timeBar.width = width
            timeBar.validate()
            timeBar.x = 0.0f
            timeBar.y = floor(y)
            y += timeBar.height
        }

        // In portrait debug, the info area starts 90 scaled units lower.
        val infoTop = if (DebugFlags.isPortraitDebug) {
            90 * scale + y
        } else {
            y
        }
        // hud's top offset leaves out the safe inset. For example, infoTop 200 and inset 24 give
        // an offset of 176.
        hud.setTopOffset(infoTop - topInset)
        // Running bottoms of the two side columns; their roles swap for right-to-left layout
        var columnY = (infoTop + topGap).toInt()
        this.width

        val infoView = inspectorFolderController.infoView
        if (infoView.parent == null) {
            // The index of timeBarContainer in hud.children is reused as the insertion index of
            // the info view within infoPanel.
            val infoIndex = hud.children.indexOf(timeBarContainer)
            DisplayUtil.setChildAttached(infoPanel, infoView, true, infoIndex)
        }
        if (glassVisibleFlag) {
            infoView.updateAfterResize()
        }
        infoView.isVisible = true
        infoView.isEnabled = isRegularMode()
        // In portrait, the inspector folder is hidden unless the hud inspector option is visible.
        // Outside portrait it is never hidden here.
        val inspectorHidden = portraitMode && !UiOptions.Hud.inspector.isVisible
        inspectorFolderController.folder.setHidden(inspectorHidden)
        infoView.width = width
        infoView.setSideInset(sideInset.toInt())
        infoView.layout()
        infoView.x = 0.0f
        infoView.y = topGap + y
        var maxInfoHeight = infoView.y + infoView.height
        var sideColumnY: Int
        // columnY always ends up in the column that later holds the warning button. In
        // left-to-right layout it moves below the info view, while sideColumnY keeps infoTop +
        // topGap. For example, topGap 10, infoTop 200 and an info bottom of 400 give sideColumnY
        // 210 and columnY 410. In right-to-left layout the two are reversed.
        if (isRtl) {
            sideColumnY = (topGap + maxInfoHeight).toInt()
        } else {
            val belowInfoView = (topGap + maxInfoHeight).toInt()
            sideColumnY = columnY
            columnY = belowInfoView
        }
        val inspectorX = inspectorFolderController.infoView.view.x
        // Outside portrait, the info view's bottom does not count toward the hud height, which
        // restarts from zero.
        if (!portraitMode) {
            maxInfoHeight = 0f
        }

        val timeIndicator = timeIndicatorController.view
        timeIndicator.isVisible = true
        timeIndicator.isEnabled = isRegularMode()
        timeIndicator.validate()
        timeIndicator.x = floor(sideInset)
        val clockY = floor(topGap + y)
        timeIndicator.y = clockY
        val clockBottom = clockY + timeIndicator.height
        // The clock's bottom plus gap replaces the column start that was not moved below the info
        // view: sideColumnY in left-to-right, columnY in right-to-left.
        if (isRtl) {
            columnY = (topGap + clockBottom).toInt()
        } else {
            sideColumnY = (topGap + clockBottom).toInt()
        }
        if (clockBottom > maxInfoHeight) {
            maxInfoHeight = clockBottom
        }
        val clockRight = timeIndicator.x + timeIndicator.width
        // The alert button's panel is shown only outside portrait. The button is attached on every
        // pass but placed only while visible.
        alertButton.setPanelVisible(!portraitMode)
        val warningButton = alertButton
        DisplayUtil.setChildAttached(infoPanel, warningButton, true)
        if (warningButton.isVisible) {
            warningButton.update()
            // The warning button is pinned to the far edge at columnY, and columnY then moves
            // below it.
            warningButton.x = this.width - warningButton.width - sideInset
            warningButton.y = columnY.toFloat()
            columnY = (warningButton.y + warningButton.height + topGap).toInt()
        }

        val winPanel = winScreenPanel
        if (winPanel.isVisible) {
            winPanel.isEnabled = isRegularMode()
            winPanel.validate()
            // The win panel spans from the clock's right edge plus the inset to the inspector's x
            // minus the inset. For example, a clock ending at 120, inset 16 and the inspector at
            // 600 give x 136 and width 448.
            winPanel.x = clockRight + sideInset
            winPanel.y = topGap + y
            winPanel.width = inspectorX - sideInset - winPanel.x
            // The win panel is opaque, and pushes y and one column below itself, only in portrait.
            // Otherwise it is laid out but fully transparent.
            winPanel.alpha = if (hud.isPortrait) 1.0f else 0.0f
            if (hud.isPortrait) {
                y = winPanel.y + winPanel.height + topGap
                if (isRtl) {
                    columnY = y.toInt()
                } else {
                    sideColumnY = y.toInt()
                }
            }
        }

        val centerView = topCenterController.view
        if (centerView.parent == null) {
            infoPanel.addChild(centerView)
        }
        val two = 2f
        val centerX = width / two
        // Centre between the time indicator and the inspector while they share the row
        val centeredX = if (y < infoView.view.y + infoView.view.height + topGap) {
            (timeIndicatorController.ensureView().x + timeIndicatorController.ensureView().width + sideInset + infoView.view.x - sideInset) / two
        } else {
            centerX
        }
        // Example: a clock spanning x 16 to 136 and the info view at x 600 give (136 + 16 + 600 -
        // 16) / 2 = 368. Once y has passed the info view's bottom plus the gap, the plain half
        // width is used instead.
        topCenterController.setPosition(floor(centeredX), floor(y))
        buttonContainer.isEnabled = isRegularMode()

        val reportButton = reportWeatherButton
        // The report, radar and landscape buttons join the container only while visible and
        // unattached. The actions button joins whenever it is unattached.
        if (reportButton.isVisible && reportButton.parent == null) {
            buttonContainer.addChild(reportButton)
        }

        val radar = radarButton
        if (radar.isVisible && radar.parent == null) {
            buttonContainer.addChild(radar)
        }

        val actionsButton = landActionsButton
        if (actionsButton.parent == null) {
            buttonContainer.addChild(actionsButton)
        }

        val landscapeBtn = landscapeButton
        if (landscapeBtn.isVisible && landscapeBtn.parent == null) {
            buttonContainer.addChild(landscapeBtn)
        }

        val butContainer = buttonContainer
        // The button row shows only when it has children, getTime() is 0, stageMode is not 2 and
        // hud is portrait.
        val showActions = !buttonContainer.children.isEmpty() && getTime() == 0 && view.stageMode != 2 && hud.isPortrait
        butContainer.isVisible = showActions

        if (showActions) {
            butContainer.validate()
            butContainer.x = sideInset
            // The row starts in the column that took the clock's bottom, and that column's running
            // bottom moves below the row.
            butContainer.y = if (isRtl) columnY.toFloat() else sideColumnY.toFloat()
            val buttonBottom = butContainer.y + butContainer.height + topGap
            if (isRtl) {
                columnY = buttonBottom.toInt()
            } else {
                sideColumnY = buttonBottom.toInt()
            }
            if (buttonBottom > maxInfoHeight) {
                maxInfoHeight = buttonBottom
            }
        }

        val margin = sideInset
        val liveView = liveButtonController.buttonContainer
        val liveTab = liveButtonController.liveButton
        if (liveView.parent == null) {
            infoPanel.addChild(liveView)
        }
        liveView.validate()
        // In right-to-left layout the live button's visible x is at the right edge, otherwise at
        // the margin. The hidden x lies just off the matching edge: for example width 800, inset
        // 16 and scale 2 give 800 + (4 + 16) * 2 = 840, and in left-to-right it is minus the tab
        // width minus 16.
        liveButtonController.setLiveX(if (isRtl) (this.width - liveView.width - sideInset).toInt() else margin.toInt())
        val hiddenX = if (isRtl) {
            (this.width + (4 + sideInset) * scale).toInt()
        } else {
            (-liveTab.width - sideInset).toInt()
        }
        liveButtonController.setHiddenX(hiddenX)
        liveButtonController.updatePosition()
        // The live view sits at the top of the side column, and sideBottom starts below it.
        liveView.y = sideColumnY.toFloat()
        var sideBottom = (liveView.y + (liveView.height + topGap)).toInt()
        val columnBottom = columnY.toFloat()
        if (columnBottom > maxInfoHeight) {
            maxInfoHeight = columnBottom
        }
        val side = hudReadConflict
        // hudReadConflict is placed at columnBottom while live, otherwise below the live view. It
        // is laid out only when it has children.
        val sideY = if (liveButtonController.isLive) columnBottom else sideBottom.toFloat()
        if (!hudReadConflict.children.isEmpty()) {
            side.layout()
            side.x = if (isRtl) this.width - side.width - sideInset else margin
            side.y = sideY
            side.height
        }

        val precipitationButton = precipitationChanceController.container
        if (precipitationButton.isVisible) {
            precipitationButton.isEnabled = isRegularMode()
            if (precipitationButton.parent == null) {
                infoPanel.addChild(precipitationButton)
            }
            precipitationButton.validate()
            // The precipitation button sits on the edge opposite the reading start, at
            // columnBottom. In right-to-left layout its bottom becomes sideBottom.
            if (isRtl) {
                precipitationButton.x = sideInset
            } else {
                precipitationButton.x = this.width - sideInset - precipitationButton.width
            }
            precipitationButton.y = columnBottom
            val precipitationBottom = precipitationButton.y + precipitationButton.height + topGap
            if (isRtl) {
                sideBottom = precipitationBottom.toInt()
            }
            if (precipitationBottom > maxInfoHeight) {
                maxInfoHeight = precipitationBottom
            }
        }

        val editButtons = landscapeViewButtonsController.container
        // The edit buttons stack at sideBottom, with visible and hidden x on the same edge rules
        // as the live button, and sideBottom then moves below them.
        if (landscapeViewButtonsController.panelVisible) {
            if (editButtons.parent == null) {
                infoPanel.addChild(editButtons)
            }
            editButtons.validate()
            landscapeViewButtonsController.setVisibleX((if (isRtl) this.width - editButtons.width - sideInset else margin).toInt())
            landscapeViewButtonsController.setHiddenX((if (isRtl) this.width else -editButtons.width).toInt())
            val editTop = sideBottom.toFloat()
            editButtons.y = editTop
            sideBottom = (editTop + editButtons.height + topGap).toInt()
            val editBottom = sideBottom.toFloat()
            if (editBottom > maxInfoHeight) {
                maxInfoHeight = editBottom
            }
        }

        val flowTop = y + topGap
        // contentTop and the flow items both start one gap below the final y.
        contentTop = flowTop
        val flowView = infoFlowController.infoContainer
        if (flowView.parent == null) {
            infoPanel.addChild(flowView)
        }
        flowView.isVisible = isRegularMode()
        infoFlowController.layoutItems(flowTop)
        infoFlowController.infoContainer.height
        // belowInfo begins at the info view's bottom. A visible message panel spans the full width
        // there and pushes belowInfo down by its height plus the gap.
        var belowInfo = infoView.y + infoView.height
        val messagePanel = messagePanelController.panel
        if (messagePanel != null && messagePanel.isVisible) {
            messagePanel.x = 0.0f
            messagePanel.y = belowInfo
            messagePanel.width = this.width
            belowInfo += messagePanel.height + topGap
        }

        val nanoMonitorVisible = DebugOptions.isNanoMonitorVisible
        val monitor = nanoMonitor
        if (nanoMonitorVisible && monitor.parent == null) {
            addChild(monitor)
        }
        monitor.isVisible = nanoMonitorVisible
        if (nanoMonitorVisible) {
            monitor.validate()
            // When the nano monitor is shown, belowInfo becomes the larger of sideBottom plus gap
            // and half the height. For example, sideBottom 300, gap 10 and height 800 give 400.
            belowInfo = max(sideBottom + topGap, height / 2.0f)
            monitor.y = belowInfo
        }
        // hud is sized to the lowest bottom collected above. Outside portrait this ignores the
        // info view.
        hud.setSize(width, maxInfoHeight)

        val overlayCopyright = manifest.toOverlayCopyrightBar && !landscapeModel.hasNativeWindow()
        copyrightBar.isVisible = UiOptions.toShowCopyrightBar && !GeneralOptions.isImmersiveMode
                && !DebugFlags.isDemo && !DebugFlags.isScreenshot && getTime() == 0
        copyrightBar.setFadeEnabled(true)
        val navigationBarHeight = view.safeInsets.bottom
        // The bottom bar shows only with a non-zero navigation inset, getTime() equal to 0 and a
        // non-free license. Its height equals that inset.
        val showBottomBar = navigationBarHeight != 0 && getTime() == 0 && !YoModel.licenseManager.isFree()
        DisplayUtil.setChildAttached(this, bottomBar, showBottomBar)
        var bottomOffset: Float
        if (showBottomBar) {
            val barAlpha = if (overlayCopyright) copyrightBar.backgroundAlpha else 1.0f
            val bar = bottomBar
            bar.x = 0.0f
            bottomOffset = navigationBarHeight.toFloat()
            bar.y = height - bottomOffset
            bar.setSize(this.width, bottomOffset)
            bar.alpha = barAlpha
            bar.color = 0
        } else {
            bottomOffset = 0.0f
        }

        val copyright = copyrightBar
        if (copyrightBar.isVisible) {
            val barHeight = 24 * scale
            copyright.height = if (overlayCopyright) 60 * scale else barHeight
            if (copyright.parent == null) {
                addChild(copyright)
            }
            copyright.isEnabled = isRegularMode()
            copyright.width = width
            copyright.validate()
            copyright.x = 0.0f
            copyright.y = floor(height - copyright.height - bottomOffset)
            bottomOffset += barHeight
        }
        val bottomSpace = bottomOffset + bottomInset

        // A pending prompt is attached and placed while visible. A pending but invisible prompt is
        // detached.
        if (alarmPromptController.isPending) {
            val prompt = alarmPromptController.view
            if (prompt.isVisible) {
                if (prompt.parent == null) {
                    addChild(prompt)
                }
                if (prompt.isVisible) {
                    prompt.validate()
                    val promptX = floor(centerX - prompt.width / two)
                    // A quarter of the way down the free space, but not above the info area
                    val promptY = (height - bottomSpace - belowInfo - prompt.height) * 1 / 4.0f + belowInfo
                    val gap = topGap
                    // Example: height 800, bottomSpace 50, belowInfo 300 and a prompt 100 tall
                    // give (800 - 50 - 300 - 100) / 4 + 300 = 387.5. Any result not greater than
                    // belowInfo + topGap is replaced by that value.
                    val clampedY = if (promptY <= belowInfo + gap) belowInfo + gap else promptY
                    prompt.x = promptX
                    prompt.y = floor(clampedY)
                }
            } else {
                val promptParent = prompt.parent
                promptParent?.removeChild(prompt)
            }
        }

        // Badges need the option enabled and a regular window. They are attached and started when
        // first shown, and then sit directly above bottomSpace.
        val haveFun = GeneralOptions.haveFun.isEnabled && landscapeModel.windowMode == AppWindow.WindowMode.REGULAR
        val badges = eventBox
        if (haveFun && badges.parent == null) {
            addChild(badges)
            eventBox.start()
        }
        badges.isVisible = haveFun
        if (haveFun) {
            badges.validate()
            badges.y = 0 + this.height - bottomSpace - badges.height
        }

        val bottomPanel = leftContainer
        val bottomLine = 0 + height - bottomSpace
        if (!leftContainer.children.isEmpty()) {
            bottomPanel.validate()
            // The left container ends one gap above the bottom line and spans the width minus an
            // inset on each side.
            bottomPanel.y = bottomLine - (bottomPanel.height + topGap)
            bottomPanel.x = sideInset
            bottomPanel.width = width - sideInset * two
        }

        val nest = nestController.nest
        val context = nest.context
        // The side width is 219 scaled units, so scale 2 gives 438.
        val sideWidth = 219 * scale
        context.setSideWidth(sideWidth)
        context.setSideWidthPx(sideWidth.toInt())
        val nestHeight = if (getTime() == 0) height - bottomSpace else height
        nest.setVisibleHeight((height - bottomSpace).toInt())
        nest.setBounds(0.0f, 0.0f, width, if (!overlayCopyright) nestHeight else height)
        // The clip rectangle is set from the nest's size after setBounds, so it matches the new
        // bounds.
        nest.clipRect = Rect2(0.0f, 0.0f, nest.width, nest.height)
        fullScreenLayer?.setBounds(0.0f, 0.0f, width, nestHeight)
    }
}
