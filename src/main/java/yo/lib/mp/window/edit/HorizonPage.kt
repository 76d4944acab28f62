/*
 * Lets the user drag a bubble thumb over the landscape to set its horizon level. Thumb touches go
 * through onMotionSignal to reflectPress, which turns the press into a y in landscape-container
 * space and stores it in value. The value setter clamps that y, lays the page out again and posts
 * a manifest update to the main thread. doGlStart saves and turns off parallax, fit-to-screen and
 * landscape input and stacks the overlay above the glass; doGlFinish restores all of it.
 */
package yo.lib.mp.window.edit

import landscape2.LandscapeStage
import geom.Vector2
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.Rect2
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.RsEvent
import rs.lib.mp.pixi.Sprite2
import app.ui.button.PressButton
import core.Log
import core.Platform
import i18n.Localizer
import yo.lib.mp.model.landscape.LandscapeTransform
import kotlin.math.min

class HorizonPage() : GlPage(Localizer.translate("Horizon Level")) {

    private lateinit var thumb: Sprite2
    private val levelQuad by lazy { Rectangle() }
    private var dragStartPoint: Vector2? = null
    private var lastPressPoint: Vector2? = null
    /**
     * Saved in doGlStart and restored in doGlFinish, because the page turns both off while it is
     * open.
     */
    private var oldToFitViewportWidth = false
    private var oldIsParallaxEnabled = false
    private val messageLabel: PressButton by lazy {
        val result = PressButton()
        result.name = "message-label"
        result.initialize()
        result.orCreateLabel.text = Localizer.translate("Set horizon level")
        result
    }

    private var minValue = 0
    private var maxValue = 100
    var value = 0
        set(value) {
            // The equality test compares the raw input before clamping: with maxValue 500, an
            // input of 700 passes it and 500 is stored.
            if (field == value) return
            field = value
            if (value < minValue) field = minValue
            if (value > maxValue) field = maxValue
            layout()

            // applying change to landscape
            // save horizon level
            val manifestLevel = field / landscape.model.stageScale
            val mainInfo = landscape.requiredInfo.getMainInfo()

            val manifest = mainInfo.manifest
            // The manifest is changed on the main thread, and the manifest flag is set in the
            // requested delta before apply.
            Platform.getMainThreadController().post {
                manifest.modifySealed {
                    manifest.defaultView.horizonLevel = manifestLevel.toInt()
                }
                mainInfo.requestDelta().manifest = true
                mainInfo.apply()
            }
        }

    private val landscapeContainer: DisplayContainer get() = landscape.rootTree.container

    private val onMotionSignal =
        object : ObjectEventListener<RsEvent> {
            override fun onEvent(value: RsEvent) {
                // Type 3 events go to onCancel; down and up events are marked consumed, but move
                // events are not.
                if (value.type == 3) {
                    onCancel(value)
                } else if (value.isDown) {
                    value.consumed = true
                    onTouchBegan(value)
                } else if (value.isMove) {
                    onTouchMove(value)
                } else if (value.isUp) {
                    value.consumed = true
                    onTouchEnd(value)
                }
            }
        }

    private fun onCancel(event: RsEvent) {
        onTouchEnd(event)
    }

    private fun onTouchBegan(event: RsEvent) {
        val dragStartPoint = Vector2(event.x, event.y)
        this.dragStartPoint = dragStartPoint
        // Only a vertical drag moves the level; otherwise just the start point is stored.
        if (event.isVerticalDrag) {
            this.lastPressPoint = dragStartPoint
            reflectPress(dragStartPoint)
        }
    }

    private fun onTouchMove(event: RsEvent) {
        if (event.isVerticalDrag) {
            val point = Vector2(event.x, event.y)
            lastPressPoint = point
            reflectPress(point)
        }
    }

    private fun reflectPress(point: Vector2) {
        val localPoint = Vector2()
        localPoint.set(point)
        // Converts the point in place from global to landscape-container coordinates, so its y is
        // in the same space as value.
        landscapeContainer.globalToLocal(localPoint, localPoint)
        value = localPoint.getData()[1].toInt()
        messageLabel.setVisible(false)
        screen.getBottomBar().setVisible(false)
    }

    private fun onTouchEnd(event: RsEvent) {
        // Clearing the press point makes doLayout centre the thumb horizontally again.
        lastPressPoint = null
        messageLabel.setVisible(true)
        screen.getBottomBar().setVisible(true)
        layout()
        Platform.getMainThreadController().post { host.requestSave() }
    }

    override fun doGlStart() {
        super.doGlStart()
        screen.actions.setVisible(false)
        val landscapeNest = landscapeNest
        landscapeNest.setInputEnabled(false)
        landscape.skyDob.setEnabled(false)
        this.oldIsParallaxEnabled = landscape.context.isParallaxEnabled
        landscape.context.isParallaxEnabled = false
        val model = landscape.model
        this.oldToFitViewportWidth = model.fitToScreen
        model.fitToScreen = false
        screen.setGlassVisible(true, 2)
        val glass = glass
        // glassIndex is pre-incremented for each insert, so levelQuad, messageLabel and thumb sit
        // directly above the glass in that order, with thumb on top.
        var glassIndex = screen.children.indexOf(glass)
        this.levelQuad.setColor(0x73d569)
        this.levelQuad.setAlpha(0.5f)
        screen.addChildAt(levelQuad, ++glassIndex)
        this.thumb = LandscapeStage.getInstance().uiAtlas.createSprite("horizon_bubble")
        // The pivot is at the centre of the texture, so setX and setY in doLayout place the
        // thumb's centre.
        thumb.setPivotX(checkNotNull(thumb.texture).frame.width / 2.0f)
        thumb.setPivotY(checkNotNull(thumb.texture).frame.height / 2.0f)
        thumb.isInteractive = true
        thumb.onMotion.add(this.onMotionSignal)
        screen.addChildAt(this.messageLabel, ++glassIndex)
        screen.addChildAt(thumb, ++glassIndex)

        // The bounds are set before value so that its setter clamps against them.
        minValue = 0
        maxValue = model.height2

        // setting initial value
        val initialValue = (model.landscapeViewInfo.manifest.horizonLevel * model.stageScale).toInt()
        Log.i("view.manifest.level=$initialValue")
        // A negative stored level falls back to 80% of maxValue; for example, a height2 of 500
        // gives 400.
        value = if (initialValue < 0) (maxValue * 0.8f).toInt() else initialValue

        Platform.getMainThreadController().post {
            host.requestSave()
        }
    }

    override fun doGlFinish() {
        screen.actions.setVisible(true)
        landscapeNest.setInputEnabled(true)
        landscape.skyDob.setEnabled(true)
        landscape.context.isParallaxEnabled = oldIsParallaxEnabled
        landscape.model.fitToScreen = oldToFitViewportWidth
        screen.setGlassVisible(false)
        screen.removeChild(levelQuad)
        thumb.onMotion.remove(onMotionSignal)
        screen.removeChild(thumb)
        screen.removeChild(messageLabel)
    }

    override fun doLayout() {
        // The screen lays out when doGlStart shows the glass, before the thumb is made.
        if (!::thumb.isInitialized) return
        val thumbLeftPoint = Vector2(0.0f, 0.0f)
        thumb.globalToLocal(thumbLeftPoint, thumbLeftPoint)

        // The hit area starts at the screen's left edge mapped into thumb space and spans the full
        // screen width, so a press anywhere along the thumb's row reaches it.
        thumb.hitRect = (Rect2(
            /* x = */ thumbLeftPoint.getData()[0],
            /* y = */ 0.0f,
            /* w = */ screen.width,
            /* h = */ thumb.height
        ))

        val transform = LandscapeTransform()
        // The scale is the smaller of the width and height ratios so the whole landscape fits: a
        // 1000×600 screen and a landscape 2000 wide and 800 high give min(0.5, 0.75) = 0.5.
        var scale = screen.width / landscape.model.landscapeWidth
        scale = min(scale, screen.height / landscape.model.height2)
        transform.scale = scale
        transform.pan.getData()[0] = 0.0f
        transform.pan.getData()[1] = 0.0f
        landscape.model.setTransform(transform)

        val zeroPoint = Vector2()

        // reflect horizon level
        val lastPressPoint = lastPressPoint
        if (lastPressPoint != null) {
            // set thumb to last press x position
            val point = lastPressPoint
            zeroPoint.set(point)
            screen.globalToLocal(zeroPoint, zeroPoint)
            thumb.setX(zeroPoint.getData()[0])
        } else {
            // set thumb centered
            thumb.setX(screen.width / 2.0f)
        }
        // value is a y in landscape-container space, so it is mapped back to global coordinates to
        // place the quad and the thumb.
        zeroPoint.getData()[0] = 0.0f
        zeroPoint.getData()[1] = value.toFloat()

        landscapeContainer.localToGlobal(zeroPoint, zeroPoint)

        levelQuad.setX(0.0f)
        levelQuad.setY(zeroPoint.getData()[1])
        // The quad fills the area from the horizon line down to the bottom of the landscape nest.
        levelQuad.setSize(
            screen.width, landscapeNest.height - zeroPoint.getData()[1]
        )
        thumb.setY(zeroPoint.getData()[1])
        messageLabel.validate()
        messageLabel.setX(screen.width / 2.0f - messageLabel.width / 2.0f)
        val bottomY = screen.getBottomBar().getY() - screen.baseSize
        // The label sits just above the thumb's top edge and is moved up if it would come within
        // baseSize of the bottom bar.
        messageLabel.setY((zeroPoint.getData()[1] - (thumb.height / 2)) - messageLabel.height)
        if (messageLabel.getY() + messageLabel.height > bottomY) {
            messageLabel.setY(bottomY - messageLabel.height)
        }
    }
}
