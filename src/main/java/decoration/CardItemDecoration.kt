/*
 * Adds the content padding on the left and right of every adapter item after position 0. Top and
 * bottom offsets are never set, and the first item gets no offset.
 */
package decoration

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import yo.app.R

/**
 * Side padding for the landscape card's rows below the header.
 */
class CardItemDecoration(context: Context) : RecyclerView.ItemDecoration() {
    private val padding = context.resources.getDimensionPixelSize(R.dimen.content_padding)

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // A view that is being removed reports RecyclerView.NO_POSITION (-1), so it gets no
        // padding either.
        if (parent.getChildAdapterPosition(view) > 0) {
            outRect.left = padding
            outRect.right = padding
        }
    }
}
