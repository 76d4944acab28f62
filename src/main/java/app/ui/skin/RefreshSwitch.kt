/*
 * Round refresh indicator made of a background circle sprite and a centred icon sprite. Both
 * sprites are supplied through setBackground and setIcon before doInit runs, because doInit reads
 * both lateinit fields. While on a stage, it listens to the stage's hitTester events and recolours
 * both sprites from the backgroundColor, backgroundAlpha, color and alpha properties.
 */
package app.ui.skin

import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.Sprite2
import app.ui.button.BaseController

class RefreshSwitch : BaseController() {
    lateinit var circle: Sprite2
    lateinit var icon: Sprite2

    private var switchName: String = "RefreshSwitch"

    private val themeListener = ObjectEventListener<Any?> {
        applyThemeColors()
    }

    private fun applyThemeColors() {
        val cm = requireStage().hitTester
        val bgColor = cm.getIntProperty("backgroundColor")
        val bgAlpha = cm.getFloatProperty("backgroundAlpha")
        circle.color = bgColor
        circle.alpha = bgAlpha

        val fgColor = cm.getIntProperty("color")
        val fgAlpha = cm.getFloatProperty("alpha")
        icon.color = fgColor
        icon.alpha = fgAlpha
    }

    override fun doInit() {
        circle.setFrameMode(2)
        addChild(circle)

        // manually add size
        setSize(circle.width, circle.height)
        // The pivot sits at the circle's centre, so rotation spins the switch about its middle.
        pivotX = circle.width / 2f
        pivotY = circle.height / 2f

        icon.setFrameMode(2)
        addChild(icon)
        // Centres the icon on the circle. Example: a 40-wide circle and a 24-wide icon give icon x
        // 8.
        icon.x = circle.width / 2f - icon.width / 2f
        icon.y = circle.height / 2f - icon.height / 2f
    }

    override fun doStageAdded() {
        super.doStageAdded()
        requireStage().hitTester.events.add(themeListener)
        // Applied once right away, so the colours are correct before any theme event arrives.
        applyThemeColors()
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        requireStage().hitTester.events.remove(themeListener)
    }

    override val styleName: String
        get() = switchName

    /**
     * The circle behind the icon.
     */
    @JvmName("assignBackground")
    fun setBackground(value: Sprite2) {
        circle = value
    }

    @JvmName("assignIcon")
    fun setIcon(value: Sprite2) {
        icon = value
    }

    companion object
}
