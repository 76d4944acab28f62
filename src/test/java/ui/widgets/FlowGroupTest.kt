/*
 * Checks FlowGroup's row layout after the main looper is idled. Children are placed left to right
 * with the gap between them and wrap to a new row when the next child would pass the group's
 * width. A group with no width set takes the size of its single row.
 */
package ui.widgets

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import android.app.Application
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.Stage

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FlowGroupTest {
    /**
     * JUnit makes a new instance for each test, so every test gets its own renderer and stage.
     */
    private val stage = MpPixiRenderer("test", object : Stage.StageFactory {
        override fun create(renderer: MpPixiRenderer) = Stage(renderer)
    }).stage

    @Test
    fun stageLaysOutNestedFlowGroupInRows() {
        val holder = Container()
        stage.addChild(holder)
        val group = FlowGroup()
        group.gap = 10f
        group.width = 100f
        holder.addChild(group)
        // With width 100 and gap 10, the 40-wide children sit at x 0 and 50. The third would end
        // at 140, so it wraps to y 20 + 10 = 30, which makes the group's height 30 + 20 = 50.
        val items = List(3) { FlowGroup().apply { setSize(40f, 20f) } }
        items.forEach { group.addChild(it) }

        // Positions are read only after idling, because the layout runs from the main looper.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(listOf(0f to 0f, 50f to 0f, 0f to 30f), items.map { it.x to it.y })
        assertEquals(50f, group.height)
    }

    @Test
    fun unsizedGroupTakesTheExtentOfOneRow() {
        val group = FlowGroup()
        stage.addChild(group)
        // No gap or width is set here. The widths add up to 30 + 20 = 50, and the height is that
        // of the taller child, 25.
        group.addChild(FlowGroup().apply { setSize(30f, 10f) })
        group.addChild(FlowGroup().apply { setSize(20f, 25f) })

        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(50f, group.width)
        assertEquals(25f, group.height)
    }
}
