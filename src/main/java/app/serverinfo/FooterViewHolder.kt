/*
 * Base for footer rows; each subclass fills its views in bind.
 */
package app.serverinfo

import android.view.View
import androidx.recyclerview.widget.RecyclerView

internal abstract class FooterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    abstract fun bind()
}
