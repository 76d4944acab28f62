/*
 * Turns RecyclerView drag and swipe gestures into position callbacks: up or down drags report the
 * from and to adapter positions, left or right swipes report the swiped position, and nothing is
 * reported until the matching listener is set.
 */
package listview

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

/**
 * Vertical drags move an item to another position, sideways swipes remove it.
 */
class ItemTouchCallback : ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP or ItemTouchHelper.DOWN, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT) {
    private var onMove: ((Int, Int) -> Unit)? = null
    private var onSwipe: ((Int) -> Unit)? = null

    fun setOnMoveListener(listener: (Int, Int) -> Unit) {
        onMove = listener
    }

    fun setOnSwipeListener(listener: (Int) -> Unit) {
        onSwipe = listener
    }

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        onMove?.invoke(viewHolder.bindingAdapterPosition, target.bindingAdapterPosition)
        // Returning true tells ItemTouchHelper the move was accepted, even when no listener is
        // set.
        return true
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        onSwipe?.invoke(viewHolder.bindingAdapterPosition)
    }
}
