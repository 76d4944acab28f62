/*
 * Shows a vertical list of commenter items supplied by MelraRelViewModel and switches between
 * progress, retry and list views as the view model publishes state. onHostReady inflates the
 * layout, installs an adapter with an empty list and a click callback, then subscribes to state,
 * per-item results and title before calling initWithArgs with the intent extras. Tapping an item's
 * button passes its adapter position to the view model, and per-item results come back as
 * notifyItemChanged or notifyItemRemoved calls on the adapter. A loaded state replaces the
 * adapter's list wholesale.
 */
package yo.host.ui.options.comments

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.melrarel.MelraRelViewModel
import app.melrarel.CommenterItem
import app.host3.Host
import app.host.HostActivity
import i18n.Localizer
import app.state.ItemStateResult
import app.state.StateResult
import viewutil.TextViewUtil
import yo.app.R
import yo.ui.view.ProgressView

class MelraRelActivity : HostActivity(Host.screenId) {
    private lateinit var viewModel: MelraRelViewModel
    /**
     * Held in fields so the identical function instance given to add can later be given to remove;
     * a lambda created at removal time would be a different object.
     */
    private val stateObserver: (StateResult<*>?) -> Unit = { onViewStateChanged(it) }
    private val titleObserver: (String) -> Unit = { title: String -> applyTitle(title) }

    override fun onHostReady(savedState: Bundle?) {
        setContentView(R.layout.blocked_commenters_activity)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener { onNavigationClick(it) }
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        findListView().layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        findListView().adapter = CommenterAdapter(emptyList())
        // Must be set before any holder exists, because onCreateViewHolder copies the current
        // listener into each new holder and later changes do not reach holders already created.
        commenterAdapter.setItemClickListener { position -> unblockAt(position) }
        viewModel = ViewModelProviders.of(this).get(MelraRelViewModel::class.java)
        viewModel.stateEvent.add(stateObserver)
        viewModel.resultListener = { state: ItemStateResult -> onItemStateChanged(state) }
        viewModel.titleEvent.add(titleObserver)
        // Called after every listener is attached, so events raised while initialising reach this
        // activity.
        viewModel.initWithArgs(intent.extras)
    }

    override fun onBeforeDestroy() {
        // Both stateEvent and titleEvent observers are detached here by reference.
        viewModel.stateEvent.remove(stateObserver)
        viewModel.titleEvent.remove(titleObserver)
        super.onBeforeDestroy()
    }

    private fun onNavigationClick(view: View) {
        onBackPressed()
    }

    private fun unblockAt(position: Int) {
        viewModel.blockCommenterAt(position)
    }

    private fun onItemStateChanged(state: ItemStateResult) {
        // changed is checked first, so a result with both flags set only refreshes the row; with
        // neither set nothing is notified.
        if (state.changed) {
            commenterAdapter.notifyItemChanged(state.position)
        } else if (state.removed) {
            commenterAdapter.notifyItemRemoved(state.position)
        }
    }

    private fun applyTitle(title: String) {
        setTitle(title)
    }

    /**
     * Reads the adapter back from the RecyclerView on every access; checkNotNull throws
     * IllegalStateException if no adapter is set yet.
     */
    private val commenterAdapter: CommenterAdapter
        get() = checkNotNull(findListView().adapter) as CommenterAdapter

    private fun findMessageView(): TextView {
        return findRetryView().findViewById(R.id.message)
    }

    private fun findListView(): RecyclerView {
        return findViewById<RecyclerView>(R.id.list)
    }

    private fun findProgressView(): ProgressView {
        return findViewById<ProgressView>(R.id.progress)
    }

    private fun findButton(): Button {
        return findRetryView().findViewById(R.id.button)
    }

    private fun findRetryView(): View {
        return findViewById(R.id.retry)
    }

    private fun onViewStateChanged(state: StateResult<*>?) {
        // A null state throws IllegalStateException instead of being ignored.
        checkNotNull(state)
        // Each view's visibility follows its own flag, so a state with loading true and the others
        // false shows only the progress view.
        TextViewUtil.setVisible(findProgressView(), state.loading)
        TextViewUtil.setVisible(findRetryView(), state.error)
        TextViewUtil.setVisible(findListView(), state.loaded)
        if (state.loading) {
            findProgressView().setText(Localizer.localize("Please wait..."))
        } else if (state.error) {
            findMessageView().setText(state.errorMessage ?: Localizer.localize("Error"))
            findButton().setText(Localizer.localize("Retry"))
            // Reassigned on every error state, replacing any earlier listener on the same button.
            findButton().setOnClickListener { onRetryClick(it) }
        } else if (state.loaded) {
            // Unchecked cast: the loaded data must be a List of CommenterItem, and null data
            // throws.
            showCommenters(checkNotNull(state.data) as List<CommenterItem>)
        }
    }

    private fun onRetryClick(view: View) {
        viewModel.refresh()
    }

    private fun showCommenters(list: List<CommenterItem>) {
        commenterAdapter.setCommenters(list)
        // The whole list is redrawn because no diff against the previous list is computed.
        commenterAdapter.notifyDataSetChanged()
    }

    private class CommenterAdapter internal constructor(private var commenters: List<CommenterItem>) : RecyclerView.Adapter<CommenterViewHolder>() {
        private var onItemClick: ((Int) -> Unit)? = null
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CommenterViewHolder {
            val view = TextViewUtil.inflaterOf(parent).inflate(R.layout.commenter_list_item, parent, false)
            val holder = CommenterViewHolder(view)
            // Each holder keeps the listener set at its creation time.
            holder.setClickListener(onItemClick)
            return holder
        }

        override fun onBindViewHolder(holder: CommenterViewHolder, position: Int) {
            bindCommenter(holder, position)
        }

        fun bindCommenter(holder: CommenterViewHolder, position: Int) {
            holder.bind(commenters[position])
        }

        override fun getItemCount(): Int {
            return commenters.size
        }

        fun setItemClickListener(callback: ((Int) -> Unit)?) {
            onItemClick = callback
        }

        fun setCommenters(commenters: List<CommenterItem>) {
            this.commenters = commenters
        }
    }

    private class CommenterViewHolder internal constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private var onUnblockClick: ((Int) -> Unit)? = null

        private fun onUnblockClicked(view: View) {
            // NO_POSITION means the holder is not bound to an adapter item, for example while a
            // removal is pending, so the click is dropped.
            if (bindingAdapterPosition != RecyclerView.NO_POSITION) {
                onUnblockClick?.invoke(bindingAdapterPosition)
            }
        }

        private val button: Button
            get() = itemView.findViewById(R.id.button)

        private val textView: TextView
            get() = itemView.findViewById(R.id.text)

        private val progressView: View
            get() = itemView.findViewById(R.id.progress)

        fun bind(item: CommenterItem) {
            textView.text = item.name
            // The progress view takes the button's place while the item is selected
            TextViewUtil.setShown(button, !item.selected)
            button.text = Localizer.localize("Unblock")
            // Rebound on each bind, so a recycled holder never keeps a listener from its earlier
            // item.
            button.setOnClickListener { onUnblockClicked(it) }
            TextViewUtil.setVisible(progressView, item.selected)
        }

        fun setClickListener(callback: ((Int) -> Unit)?) {
            onUnblockClick = callback
        }
    }
}
