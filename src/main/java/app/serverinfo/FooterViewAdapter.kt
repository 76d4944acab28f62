/*
 * Backs a list that holds either zero or one footer row, chosen by the current LoadState. setState
 * swaps the state and refreshes the whole list. The error message and retry listener are read only
 * when an error holder is created, so they must be set before the state moves to ERROR.
 */
package app.serverinfo

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import layouts.FooterLayouts
import state.LoadState
import core.Log
import viewutil.TextViewUtil

/**
 * Shows a single progress or error footer depending on the load state
 */
internal class FooterViewAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var state: LoadState = LoadState.DEFAULT
    private var retryListener: ErrorFooterViewHolder.OnRetryListener? = null
    private var errorMessage: String? = null

    override fun getItemId(position: Int): Long {
        // Ids equal positions; with at most one row, the only id is 0.
        return position.toLong()
    }

    override fun getItemViewType(position: Int): Int {
        // The view type is the state's ordinal, so each state gets its own holder type, which
        // onCreateViewHolder maps back.
        return state.ordinal
    }

    override fun onBindViewHolder(vholder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder only returns FooterViewHolder subclasses.
        bindViewHolder(vholder as FooterViewHolder, position)
    }

    override fun getItemCount(): Int {
        // DEFAULT shows nothing; any other state shows exactly one row.
        return if (state == LoadState.DEFAULT) 0 else 1
    }

    fun bindViewHolder(viewHolder: FooterViewHolder, position: Int) {
        viewHolder.bind()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FooterViewHolder {
        Log.debug("FooterViewAdapter", "onCreateViewHolder: state=$viewType")
        // Only PROGRESS and ERROR have layouts; any other state that reaches here throws.
        return when (LoadState.fromOrdinal(viewType)) {
            LoadState.PROGRESS -> ProgressFooterViewHolder(
                TextViewUtil.getLayoutInflater(parent).inflate(
                    FooterLayouts.progressLayout,
                    parent,
                    false
                )
            )

            LoadState.ERROR -> ErrorFooterViewHolder(
                TextViewUtil.getLayoutInflater(parent).inflate(
                    FooterLayouts.errorLayout,
                    parent,
                    false
                ), errorMessage,
                retryListener
            ).apply {
                // Kept out of the recycle pool: it holds the message and listener it was made with.
                setIsRecyclable(false)
            }

            else -> throw IllegalArgumentException("Not implemented")
        }
    }

    fun setErrorMessage(errorMessage: String?) {
        this.errorMessage = errorMessage
    }

    fun setRetryListener(retryListener: ErrorFooterViewHolder.OnRetryListener?) {
        this.retryListener = retryListener
    }

    fun setState(state: LoadState) {
        this.state = state
        // The whole list is refreshed, since the single row may appear, disappear or change type.
        notifyDataSetChanged()
    }
}
