/*
 * Shows one category's landscape items as a grid, driven by ObviTiaViewModel. createView inflates
 * the layout, sets up the toolbar and grid, obtains the view model and subscribes to its events
 * for loading, item lists, item changes, action-mode state, activity requests and confirm dialogs.
 * The view model is assigned in createView, so onViewCreated, handleBack and onActivityResult rely
 * on the view having been created first. Bound rows ask the ThumbnailLoader for images, and its
 * thumbReady event rebinds the row at the reported index. Requests from the view model start
 * activities whose results return through onActivityResult to the view model.
 */
package obvitia

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.landscape.category.ObviTiaViewModel
import viewutil.setVisible
import build.BuildFlags
import app.host.BackHandlingFragment
import common.Bundle2
import bundleutil.toBundle
import bundleutil.toMap
import ui.ActivityResult
import ui.ActivityResultEvent
import ui.DialogState
import actionmode.ActionModeListener
import actionmode.ActionModeStatUiController
import navigation.BackNavigationClickListener
import resultcode.ResultCodes
import app.landscape.ui.ActionModeState
import app.landscape.ui.LandscapeActionItem
import app.landscape.ui.LandscapeViewItem
import rs.lib.mp.event.EventListeners
import rs.lib.mp.event.ObjectEventListener
import geom.Vector2
import app.image.Check
import itemholder.ItemViewHolder
import itemholder.ViewHolderModel
import core.Log
import landscapestore.LandscapeStore
import i18n.Localizer
import coversize.LandscapeCoverSizing
import landscapeintent.LandscapeIntents
import app.thumbnail.ThumbnailLoader
import app.thumbnail.ThumbnailLoader2
import yo.app.R
import yo.host.ui.landscape.card.CalreNoActivity
import yo.host.ui.landscape.card.CalreNoDialogActivity
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import app.thumbnail.PhotoFileLoader

class ObviTiaItemsFragment : BackHandlingFragment() {

    private lateinit var viewModel: ObviTiaViewModel

    /**
     * Computed once, on first read, from the attached context; read in createView and in
     * onCreateViewHolder, so it must not be read before the fragment has a context.
     */
    private val thumbnailSize: Int by lazy { computeThumbnailSize() }
    private lateinit var thumbnailLoader: ThumbnailLoader

    private var toolbar: Toolbar? = null
    private lateinit var progress: ProgressBar
    private lateinit var list: RecyclerView
    /**
     * Built in onCreate with the host activity; createView later attaches the listener that
     * forwards pause and page changes to the view model.
     */
    private lateinit var myActionModelStatUiController: ActionModeStatUiController

    init {
        logTag = "LandscapeOrganizer::ObviTiaItemsFragment"
    }

    private fun computeThumbnailSize(): Int {
        return LandscapeCoverSizing.thumbnailSize(requireContext())
    }

    private fun handleItemState(item: LandscapeActionItem) {
        onItemStateChanged(item)
    }

    private fun recordActionModelStat(state: ActionModeState) {
        myActionModelStatUiController.record(state)
    }

    private fun handleRequest(e: ActivityResultEvent) {
        handleActivityRequest(e)
    }

    private fun handleDialog(state: DialogState?) {
        showConfirmDialog(state)
    }

    /**
     * The event's index is used directly as the adapter position, so only that row is rebound once
     * its image is ready.
     */
    private fun handleThumbnailLoaded(e: ThumbnailLoader2.ThumbReadyEvent) {
        list.adapter?.notifyItemChanged(e.index)
    }

    inner class ItemAdapter(
        private var items: List<LandscapeViewItem>,
    ) : RecyclerView.Adapter<ItemViewHolder>() {
        /**
         * One listener instance is shared by every holder this adapter creates.
         */
        private val callbacks: ViewHolderModel by lazy {
            ItemActionListener()
        }

        override fun getItemCount(): Int {
            return items.size
        }

        override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
            // Each row also receives the view model's current category item along with its own
            // position.
            holder.setItem(position, viewModel.categoryViewItem, items[position])
        }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): ItemViewHolder {
            val inflater = parent.context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE
            ) as LayoutInflater
            val itemView = inflater.inflate(yo.app.R.layout.landscape_item_layout, parent, false)
            // The image view is forced to a square of thumbnailSize before the holder is built,
            // matching the size given to the thumbnail loader.
            val params: ViewGroup.LayoutParams = itemView.findViewById<View>(yo.app.R.id.image).layoutParams
            params.width = thumbnailSize
            params.height = thumbnailSize
            return ItemViewHolder(itemView, callbacks)
        }

        /**
         * Only swaps the list; the caller must notify the adapter, as updateList does.
         */
        fun setItems(items: List<LandscapeViewItem>) {
            this.items = items
        }

        inner class ItemActionListener : ViewHolderModel {
            override fun onItemClick(index: Int, item: LandscapeViewItem) {
                viewModel.onItemClick(index, item)
            }

            /**
             * A long click is forwarded as onItemInfoClick, while a menu request is forwarded as
             * onItemLongClick, whose Boolean result is returned to the holder.
             */
            override fun onItemLongClick(item: LandscapeViewItem) {
                viewModel.onItemInfoClick(item)
            }

            override fun onItemMenuRequest(index: Int, item: LandscapeViewItem): Boolean {
                return viewModel.onItemLongClick(index, item)
            }

            override fun loadThumbnail(index: Int, item: LandscapeViewItem, view: ImageView) {
                thumbnailLoader.loadThumbnail(index, item, view)
            }
        }
    }


    /**
     * The request code is passed on unchanged and the raw result code is mapped through
     * ResultCodes.of before reaching the view model.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val e = ActivityResult(
            requestCode,
            ResultCodes.of(resultCode)
        )
        // With no result data or no extras, an empty Bundle2 is passed, so the view model never
        // receives a null container.
        e.data = data?.extras?.let { Bundle2(it.toMap()) } ?: Bundle2()
        viewModel.onActivityResult(e)
    }


    /**
     * requireActivity throws if the fragment is detached, and the cast fails if the host is not an
     * AppCompatActivity.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val activity = requireActivity() as AppCompatActivity
        myActionModelStatUiController = ActionModeStatUiController(activity)
    }

    /**
     * The view model's subscriptions are dropped before the superclass tears down the view.
     */
    override fun onDestroyView() {
        viewModel.unsubscribeAll()
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // requireArguments throws when the fragment was created without arguments; the arguments
        // are copied into a map-backed Bundle2.
        requireArguments().toMap().let {
            viewModel.setArgs(Bundle2(it))
        }
    }

    /**
     * The result comes entirely from isSelectionBlocked; this method changes no state.
     */
    override fun handleBack(): Boolean {
        return viewModel.isSelectionBlocked()
    }

    override fun createView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(
            R.layout.landscape_category_items_fragment,
            container,
            false
        )
        val activity = checkNotNull(this.activity as AppCompatActivity?)

        toolbar = view.findViewById(R.id.toolbar)
        toolbar?.setNavigationOnClickListener(BackNavigationClickListener(activity))
        toolbar?.setNavigationIcon(R.drawable.ic_arrow_back_v)
        toolbar?.menu?.clear()
        toolbar?.title = Localizer.get("Landscapes")

        progress = view.findViewById(R.id.progress)
        list = view.findViewById(R.id.list)
        // A zero change duration means rows rebound through notifyItemChanged, such as on a ready
        // thumbnail, update without a change animation.
        list.itemAnimator?.changeDuration = 0L
        list.visibility = View.VISIBLE
        // Starts with an empty list; rows arrive later through the items event and updateList.
        list.adapter = ItemAdapter(emptyList())
        val columnCount = LandscapeCoverSizing.columnCount(activity)
        list.layoutManager = GridLayoutManager(this.activity, columnCount, GridLayoutManager.VERTICAL, false)

        // Every listener below is added to this view model, so this assignment must come before
        // them.
        viewModel = ViewModelProviders.of(this).get(ObviTiaViewModel::class.java)
        viewModel.getLoadingFlow().addListener(object : ObjectEventListener<Any> {
            fun onLoadingChanged(value: Boolean) {
                progress.setVisible(value)
            }

            override fun onEvent(value: Any) {
                // The loading value is cast to Boolean; any other type throws ClassCastException.
                onLoadingChanged(value as Boolean)
            }
        })
        viewModel.getItemsFlow().addListener(object : ObjectEventListener<Any?> {
            fun onItemsUpdated(items: List<LandscapeViewItem>?) {
                // A null item list throws IllegalStateException rather than clearing the grid.
                checkNotNull(items)
                updateList(items)
            }

            override fun onEvent(value: Any?) {
                onItemsUpdated(value as List<LandscapeViewItem>?)
            }
        })
        viewModel.itemUpdateEvent.addListener(EventListeners.create<Any?> { handleItemState(it as LandscapeActionItem) })
        viewModel.stateEvent.addListener(EventListeners.create<Any?> { recordActionModelStat(it as ActionModeState) })
        viewModel.commandEvent.addListener(EventListeners.create<Any?> { handleRequest(it as ActivityResultEvent) })
        // Null dialog states are allowed here; showConfirmDialog ignores them.
        viewModel.sessionEvent.add { handleDialog(it as DialogState?) }
        myActionModelStatUiController.setListener(object : ActionModeListener {
            override fun onPause() {
                viewModel.onPause()
            }

            override fun onPageChanged(index: Int) {
                viewModel.onPageChanged(index)
            }
        })
        // On a view recreation the loader from the previous view is disposed before a new one
        // replaces it.
        if (::thumbnailLoader.isInitialized) thumbnailLoader.dispose(false)
        thumbnailLoader = ThumbnailLoader(requireActivity())
        // The loader is given a square size equal to thumbnailSize, for example 200 becomes (200f,
        // 200f).
        thumbnailLoader.thumbnailSize =
            Vector2(
                thumbnailSize.toFloat(),
                thumbnailSize.toFloat()
            )
        thumbnailLoader.thumbReady.addListener(EventListeners.create<Any?> { handleThumbnailLoaded(it as ThumbnailLoader2.ThumbReadyEvent) })
        return view
    }

    override fun onDestroy() {
        myActionModelStatUiController.pause()
        // The loader is disposed in doDestroy rather than onDestroyView; a view recreation disposes
        // the previous loader before making a new one. A page restored with its activity
        // and removed at once (MainActivity drops its restored fragments) made no view, nor loader.
        if (::thumbnailLoader.isInitialized) thumbnailLoader.dispose(false)
        super.onDestroy()
    }

    private fun handleActivityRequest(e: ActivityResultEvent) {
        // The request code chooses the target and is reused for startActivityForResult, so the
        // result comes back to onActivityResult with the same code.
        when (e.requestCode) {
            // Open the landscape card
            1 -> {
                // BuildFlags.isDialogCardMode picks the dialog form of the card activity; both
                // receive the request's args as extras.
                val intent = if (BuildFlags.isDialogCardMode) {
                    Intent(activity, CalreNoDialogActivity::class.java)
                } else {
                    Intent(activity, CalreNoActivity::class.java)
                }
                // Missing args throw IllegalStateException before any activity starts.
                val container = checkNotNull(e.args)
                intent.putExtras(container.toMap().toBundle())
                startActivityForResult(intent, e.requestCode)
            }
            2 -> {
                val container = checkNotNull(e.args)
                val landscape = LandscapeInfoCollection.getOrNull(
                    container.getString("landscapeId", "")
                )
                // If no landscape is found for the given id, this throws and no activity is
                // started.
                checkNotNull(landscape)

                startActivityForResult(
                    LandscapeIntents.createIntent(
                        LandscapeIntents.createRequest(
                            requireContext(),
                            landscape,
                            PhotoFileLoader.create()
                        )
                    ), e.requestCode
                )
            }
            else -> Check.report(Exception("Unknown request code"))
        }
    }

    private fun showConfirmDialog(state: DialogState?) {
        // Only states marked shown build a dialog, and each such call builds and shows a new
        // dialog.
        if (state == null || !state.shown) return
        val builder: AlertDialog.Builder = AlertDialog.Builder(activity)
        builder.setMessage(state.message)
        builder.setPositiveButton(Localizer.get("Yes")) { di, i -> onConfirmClick(di, i) }
        builder.setNegativeButton(Localizer.get("No")) { di, i -> onCancelClick(di, i) }
        val dialog = builder.create()
        dialog.setOnCancelListener { di -> onDialogCancel(di) }
        dialog.show()
    }

    private fun onDialogCancel(di: DialogInterface) {
    }

    /**
     * Only Yes acts, by resuming the view model; No and cancelling the dialog leave it as it is.
     */
    private fun onConfirmClick(di: DialogInterface, i: Int) {
        viewModel.onResume()
    }

    private fun onCancelClick(di: DialogInterface, i: Int) {
    }

    private fun onItemStateChanged(item: LandscapeActionItem?) {
        // A null item throws IllegalStateException after the cast from the event.
        checkNotNull(item)
        Log.i(
            "LandscapeOrganizer::ObviTiaItemsFragment",
            "onItemStateChange: ${item.index}, updated=${item.isUpdated}, removed=${item.isRemoved}"
        )
        // isUpdated wins when both flags are set; an item with neither flag is only logged.
        if (item.isUpdated) {
            list.adapter?.notifyItemChanged(item.index)
        } else if (item.isRemoved) {
            // The item is removed from LandscapeStore before the adapter is told that its row is
            // gone.
            LandscapeStore.remove(item.item as LandscapeViewItem)
            list.adapter?.notifyItemRemoved(item.index)
        }
    }

    private fun updateList(items: List<LandscapeViewItem>) {
        // The title is refreshed from the view model on every list update, both on the activity
        // and on the toolbar.
        setActivityTitle(viewModel.title)
        toolbar?.title = viewModel.title
        // The cast holds because createView installs an ItemAdapter on this list.
        val itemAdapter = list.adapter as ItemAdapter
        itemAdapter.setItems(items)
        // Every row is rebound, then the layout animation is scheduled for the next layout pass.
        itemAdapter.notifyDataSetChanged()
        list.scheduleLayoutAnimation()
    }
}
