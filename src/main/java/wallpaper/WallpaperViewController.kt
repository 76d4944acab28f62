/*
 * Lays out the wallpaper view on each layout pass, top to bottom. First come the optional
 * inspector background under the status bar, the landscape panel below it, and the centered
 * selection indicator. Then, sized from the stage's pixel size, come the top cover, the landscape
 * nest with its mirror, the dark glass and the debug monitor. The inspector background is built
 * the first time the setting asks for it, and after that it is only shown or hidden. The mirror
 * height worked out here drives both the content watcher's bottom inset and setClipOffset, which
 * shifts the main page up by that amount. Each full pass ends by requesting a render from the
 * stage and the engine's surface.
 */
package wallpaper

import color.ColorTransforms
import core.Log
import rb.LoadingView
import settings.WallpaperSettings
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.Rect2
import rs.lib.mp.thread.ThreadControllerRegistry
import yo.lib.mp.model.options.DebugOptions
import yo.wallpaper.Wallpaper
import kotlin.math.floor
import kotlin.math.min

class WallpaperViewController(engine: Wallpaper.WallpaperEngine) : WallpaperViewBase(engine) {
    private lateinit var inspectorController: InspectorBackgroundHolder
    /**
     * The status bar inset in portrait, and zero when the stage is not portrait.
     */
    private val topPadding: Int
        get() {
            val padding = (topInset * 1F).toInt()
            return if (!requireStage().isPortrait) {
                0
            } else padding
        }

    override fun createInspectorController() {
        inspectorController = InspectorBackgroundHolder(engine.backgroundModel)
    }

    override fun doLayout() {
        // Nothing is laid out before attachLandscape has built the parts.
        if (!isViewCreated) return
        var bottom = 0F
        val stage = engine.wallpaperView.stage
        val scale = stage.uiManager.dpiScale
        val padding = 2.5f * scale
        // Content starts below the inset, one padding and 56.25 scaled units. With scale 2 and
        // inset 48, that is 48 + 5 + 112.5 = 165.5.
        var contentTop = topInset + padding + 56.25f * scale

        val inspectorOn = WallpaperSettings.weather.isVisible
        var background = inspectorController.getBackground()
        // The background is created on first need and added to the HUD only then.
        if (inspectorOn && background == null) {
            background = inspectorController.createBackground()
            hud.addChild(background)
        }
        background?.setVisible(inspectorOn)
        if (inspectorOn) {
            checkNotNull(background)

            // Validated first so its height is current before contentTop moves past it by that
            // height plus one padding.
            background.validate()
            background.setX(padding)
            background.setY(floor(contentTop))
            background.width = width - 2 * padding

            contentTop += background.height + padding
        }

        val panel = landscapePanel
        // Centered horizontally and truncated to a whole pixel.
        panel.setX((width / 2 - panel.width / 2).toInt().toFloat())
        panel.setY(contentTop)

        val selectionIndicator = selectionIndicator
        if (selectionIndicator.isVisible) {
            selectionIndicator.validate()
            selectionIndicator.setX(floor((width / 2 - selectionIndicator.width / 2).toDouble()).toFloat())
            selectionIndicator.setY(floor((height / 2 - selectionIndicator.height / 2).toDouble()).toFloat())
        }

        val w = stage.pixelWidth
        val h = stage.pixelHeight
        // A stage with zero width or height ends layout here. The panel and indicator are already
        // placed, but the covers, nest and mirror are not.
        if (w == 0 || h == 0) {
            Log.warning("WallpaperViewController.doLayout(), stage.width=${w}, stage.height=$h")
            return
        }

        // The top cover is used only when the dark status bar setting is on and dark glass is off.
        val hasTopCover = (WallpaperSettings.isDarkStatusBarBackground() && !WallpaperSettings.isDarkGlass())
        val cover = this.topCover
        DisplayUtil.setChildAttached(this, cover, hasTopCover)
        if (hasTopCover) {
            ColorTransforms.setColor(cover.requestColorTransform(), 0, 1F)
            cover.applyColorTransform()
            // The height is 82 scaled units truncated to whole pixels, so scale 2 gives 164.
            cover.setSize(w.toFloat(), (82 * scale).toInt().toFloat())
        }

        val landscape = this.landscape

        // The mirrored bottom area appears only in full screen portrait, and never for the sky or
        // ocean landscapes.
        val isBottomCoverVisible = WallpaperSettings.fullScreen.isEnabled && requireStage().isPortrait && !isSkyOrOcean(landscape)
        engine.wallpaperView.viewController.landscapeController.nest.also {
            // Reset on each pass, so a landscape without mirror support leaves no strip and no
            // clip offset.
            mirrorHeight = 0

            it.setSize(w.toFloat(), h.toFloat())
            DisplayUtil.setChildAttached(mainPage, mirror, isBottomCoverVisible)

            if (landscape.model !is LoadingView && landscape.model.landscapeViewInfo.manifest.supportsMirror) {
                val landscapeHeight = it.landscape.effectiveHeight.toFloat()
                val info = landscape.requiredInfo
                // The mirror takes the portrait top padding. For village2 it is capped by how far
                // the landscape overflows the nest. For example, landscape 2000, nest 1900 and
                // padding 80 give min(100, 80) = 80.
                if (isBottomCoverVisible) {
                    mirrorHeight = topPadding
                    if (info.id == "com.yowindow.village2") {
                        mirrorHeight = min((landscapeHeight - it.height).toInt(), mirrorHeight)
                    }
                }
                // Ocean always uses the landscape's full overflow beyond the nest, even when the
                // bottom area is off.
                if (info.id == "com.yowindow.ocean") {
                    mirrorHeight = (landscapeHeight - it.height).toInt()
                }
                // Clips the nest to the landscape's effective height.
                it.clipRect = Rect2(0f, 0f, it.width, landscapeHeight)


                mirror.setVisible(isBottomCoverVisible)
                if (isBottomCoverVisible) {
                    mirror.setX(0f)
                    mirror.setY(landscapeHeight)
                    mirror.setSize(width, mirrorHeight)
                    // The mirror sits right under the landscape, with its source offset at the
                    // nest height minus the mirror height.
                    mirror.setSourceOffset(it.height - mirrorHeight)
                }
            }

            // The bottom inset is the mirror height plus 50 scaled units. With mirror 80 and scale
            // 2 it is 180.
            bottom = mirrorHeight + 50 * scale
            contentWatcher.bottomInset = bottom.toInt()

            // Moves the main page up by the mirror height, or back to zero when there is no
            // mirror.
            setClipOffset(-mirrorHeight.toFloat())
        }

        // Dark glass is used only when its setting is on and dark mode is off. It covers the whole
        // stage, and its alpha follows the sun.
        val hasDarkGlass = WallpaperSettings.isDarkGlass() && !dark
        if (hasDarkGlass) {
            getDarkGlass().let {
                it.setSize(w.toFloat(), h.toFloat())
                updateDarkGlassAlpha(it)
            }
        }

        // When not wanted it is detached but kept, so a later pass can reattach it.
        DisplayUtil.setChildAttached(this, darkGlassLayer, hasDarkGlass)

        val isNanoMonitorVisible = DebugOptions.isNanoMonitorVisible
        val monitor = nanoMonitor
        // The monitor is added the first time the debug option is on, and after that it is only
        // shown or hidden.
        if (isNanoMonitorVisible && monitor.parent == null) {
            addChild(monitor)
        }
        monitor.setVisible(isNanoMonitorVisible)
        if (isNanoMonitorVisible) {
            monitor.validate()
            monitor.setX(0F)
            // Placed at half the stage's pixel height, truncated to a whole pixel.
            monitor.setY((h / 2F).toInt().toFloat())
        }

        stage.renderer.requestRender()
        engine.surfaceView.requestRender()
    }
}
