package app.main

import java.util.LinkedList
import core.Log
import rs.lib.mp.event.Event
import rs.lib.mp.event.MotionSignal
import startup.AppInit
import app.image.Check

/**
 * Back stack of navigation items.
 * Possible items: [LocationItem]
 */
class BackStack {
    private val items = LinkedList<Item>()

    @JvmField
    var changeEvent = MotionSignal<Event>()

    fun clear() {
        AppInit.ensureInitialized()
        Log.d("YoBackStack", "clear")
        items.clear()
    }

    /**
     * Returns last item from top of the stack do not removing it.
     * Null if empty.
     */
    fun peek(): Item? {
        // Top of the stack is the end of the list, so peek, pop and push all work on the last
        // element.
        return if (items.isEmpty()) null else items[items.size - 1]
    }

    fun isEmpty(): Boolean {
        return items.isEmpty()
    }

    /**
     * removes last item and dispatches the event
     * @return true if last item was removed.
     */
    fun pop(): Boolean {
        AppInit.ensureInitialized()
        Log.d("YoBackStack", "popItem: count=" + items.size)
        // Popping an empty stack dispatches no event.
        if (items.isEmpty()) return false
        items.removeAt(items.size - 1)
        // The event carries the new top, or null when the stack became empty.
        val current = if (items.isEmpty()) null else items[items.size - 1]
        val e = PopEvent(current)
        changeEvent.dispatch(e)
        return true
    }

    /**
     * Puts an item on top of the stack unless it equals the current top item.
     *
     * @param item to add
     */
    fun push(item: Item) {
        AppInit.ensureInitialized()
        val size = items.size
        Log.d("YoBackStack", "putItem: $item")
        // Pushing an item equal to the top is ignored, so repeated pushes of one location leave a
        // single entry.
        if (items.isNotEmpty()) {
            val last = items[items.size - 1]
            if (last == item) {
                return
            }
        }
        items.add(item)
        Log.d("YoBackStack", "putItem: items before $size, ${items.size}")
    }

    /**
     * Removes bottom item
     */
    fun removeBottom() {
        Log.d("YoBackStack", "removeBottomItem")
        // Throws on an empty stack; callers must check isEmpty first.
        items.removeAt(0)
    }

    abstract class Item(private val myType: String) {
        /**
         * hashCode is not overridden, so these items must not be relied on as hash keys.
         */
        override fun equals(other: Any?): Boolean {
            if (other == null) return false
            if (this === other) return true
            // A non-Item argument throws ClassCastException here instead of returning false.
            other as Item
            return myType == other.myType
        }

        override fun toString(): String {
            return myType
        }
    }

    /**
     * Back stack item to restore location
     */
    class LocationItem(
        @JvmField var locationId: String
    ) : Item("location") {
        init {
            Check.notNull(locationId, "locationId can't be null")
        }

        override fun equals(other: Any?): Boolean {
            // Items match only when type and locationId both match, e.g. two "location" items with
            // ids "#home" and "gn:1" differ.
            if (!super.equals(other)) return false
            if (other !is LocationItem) return false
            return locationId == other.locationId
        }

        override fun toString(): String {
            return super.toString() + String.format(", location=%s", locationId)
        }
    }

    class PopEvent(@JvmField var item: Item?) : Event("pop")
}
