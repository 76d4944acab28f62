package app.serverinfo

import android.view.View

/**
 * A spinning progress row; it has nothing to fill.
 */
internal class ProgressFooterViewHolder(itemView: View) : FooterViewHolder(itemView) {
    override fun bind() {
    }
}
