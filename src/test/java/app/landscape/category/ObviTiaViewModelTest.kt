/*
 * Drives ObviTiaViewModel through a category with a single landscape. A plain tap sends an
 * ActivityResultEvent asking for the landscape's card. A long press starts action mode instead.
 * Events are captured by listeners added to commandEvent and stateEvent before the action under
 * test, so each assertion reads the latest event.
 */
package app.landscape.category

import app.landscape.ui.ActionModeState
import app.landscape.ui.CategoryViewItem
import app.landscape.ui.LandscapeViewItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ui.ActivityResultEvent
import yo.lib.mp.model.LocalServerRule

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ObviTiaViewModelTest {
    @get:Rule
    val local = LocalServerRule()

    /**
     * Builds a category "13" holding one item that allows action mode, then starts the view model
     * for location "#home" with the boolean argument false.
     */
    private fun startWithCategory(): Pair<ObviTiaViewModel, LandscapeViewItem> {
        val category = CategoryViewItem("13", "Popular")
        val item = LandscapeViewItem("13", "http://landscape.example/l/1")
        item.supportsActionMode = true
        category.items.add(item)
        val vm = ObviTiaViewModel()
        vm.startWithArgs(ObviTiaArgs.createArgs("#home", false, category))
        return vm to item
    }

    @Test
    fun tappingALandscapeAsksForItsCard() {
        val (vm, item) = startWithCategory()
        assertEquals(listOf(item), vm.getItemsFlow().value)
        var request: ActivityResultEvent? = null
        // The cast fails the test if a command other than an ActivityResultEvent is sent.
        vm.commandEvent.add { request = it as ActivityResultEvent }

        // With no selection active, a click opens the card rather than toggling a selection.
        vm.onItemClick(0, item)

        assertEquals(1, request!!.requestCode)
        assertEquals("#home", request!!.args!!.getString("locationId"))
        // The item travels as a JSON string and must come back equal to the original.
        assertEquals(item, LandscapeViewItem.fromJsonString(request!!.args!!.getString("item")!!))
    }

    @Test
    fun longPressStartsSelectionAndUncheckingTheLastItemEndsIt() {
        val (vm, item) = startWithCategory()
        val states = ArrayList<ActionModeState>()
        vm.stateEvent.add { states.add(it as ActionModeState) }

        // The long click returns true to consume the event, and the emitted state both starts the
        // mode and enables action 4096.
        assertTrue(vm.onItemLongClick(0, item))
        assertTrue(states.last().isStarted)
        assertTrue(states.last().findAction(4096).isEnabled)

        // In action mode a click toggles the item; unchecking the only checked item leaves the
        // selection empty and ends the mode.
        vm.onItemClick(0, item)
        assertFalse(states.last().isStarted)
    }
}
