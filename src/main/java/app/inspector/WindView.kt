/*
 * Builds the wind view's parts: a speed label in the wind font, direction and unit labels in the
 * small font, and an arrow sprite. It then lays them out right-aligned within the current width.
 * The layout measures only the visible parts, places the speed, arrow and direction on a top row,
 * and puts the unit under them. The height is then fixed at 24 scaled units.
 */
package app.inspector

import app.ui.button.BaseController
import app.ui.skin.ArrowSkin
import graphics.sprite.TextField
import graphics.sprite.TextLabelFactory
import landscape2.LandscapeStage
import kotlin.math.floor

class WindView(inspector: PhoneInspector) : BaseController() {
    val speedLabel: TextField
    val directionLabel: TextField
    val unitLabel: TextField
    val arrow: ArrowSkin

    init {
        speedLabel = TextLabelFactory.createDefaultTextField(inspector.windFontStyle)
        addChild(speedLabel)
        directionLabel = TextLabelFactory.createDefaultTextField(inspector.smallFontStyle)
        directionLabel.alignment = 0
        addChild(directionLabel)
        unitLabel = TextLabelFactory.createDefaultTextField(inspector.smallFontStyle)
        unitLabel.alignment = 0
        addChild(unitLabel)
        arrow = ArrowSkin(LandscapeStage.getInstance().uiAtlas.createSprite("arrow1").apply { filterMode = 2 })
        // This starting angle is kept until WindPanel's update sets the direction.
        arrow.setAngle(0.5235988f)
        addChild(arrow)
    }

    // right-aligned: speed, then arrow and direction on top, unit under them
    override fun onLayout() {
        val s = requireStage().uiManager.scale
        val speedWidth = if (speedLabel.isVisible()) speedLabel.width else 0.0f
        var directionWidth = 0f
        if (directionLabel.isVisible()) {
            // The direction column is at least 24 scaled units wide. When the arrow is visible,
            // the column also gains the arrow's width plus 3 units.
            directionWidth = kotlin.math.max(directionLabel.width, 24 * s)
            if (arrow.isVisible()) {
                directionWidth += 1 * s * 3 + arrow.width
            }
        }
        val unitWidth = if (unitLabel.isVisible()) unitLabel.width else 0f
        val gap = 1 * s * 3

        val innerWidth = speedWidth + gap + kotlin.math.max(directionWidth, unitWidth)
        // For example, with a scale of 1 and a width of 100, a speed of 20, a direction of 30, an
        // arrow of 10 and a unit of 15 give an inner width of 20+3+43=66, so x starts at 34.
        var x = width - innerWidth

		if (speedLabel.isVisible()) {
			speedLabel.setX(floor(x))
			speedLabel.setY(floor(s))
			x += speedLabel.width + 2 * s
		}

		if (arrow.isVisible()) {
			x += s
			arrow.setX(floor(x))
			x += arrow.width + s + s
			arrow.setY(floor(s))
		}

		val offsetY = if (directionLabel.isVisible()) {
			directionLabel.setX(floor(x))
			directionLabel.setY(floor(s))
			// The unit row starts below the direction label, or 1 scaled unit down if there is no
			// direction label.
			s + directionLabel.height
		}
		else s

		if (speedLabel.isVisible()) {
			// The unit label is moved back to start right after the speed plus the gap, so it
			// lines up under the arrow and direction column.
			x = speedLabel.getX() + speedLabel.width + gap
		}

		if (unitLabel.isVisible()) {
			unitLabel.setX(floor(x))
			unitLabel.setY(floor(offsetY))
			val offsetY = offsetY + unitLabel.height
		}

		// The width is kept as it is, and the height is fixed at 24 scaled units whatever the
		// content.
		applySize(width, s * 24, false)
	}
}
