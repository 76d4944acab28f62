/*
 * Shows the new landscapes as a vertical list of categories, and each category row holds a
 * horizontal list of landscape thumbnails. onCreateView asks NewLandscapesViewModel to load
 * categories, and its categories signal sends the result to updateCategories, which hides the
 * progress bar and refreshes the outer adapter. All horizontal lists share one RecycledViewPool
 * and one square ThumbnailLoader. The listener is added in onCreateView and removed in
 * onDestroyView, and the loader is disposed there too; loadThumbnails is passed to dispose and
 * turns false once a landscape is picked.
 */
package yo.activity.guide

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.log.Logger
import collections.CollectionUtils
import coversize.LandscapeCoverSizing
import core.Log
import app.guide.NewLandscapesViewModel
import app.mathutil.NumberUtils
import app.landscape.ui.CategoryViewItem
import app.landscape.ui.LandscapeViewItem
import app.resources2.DrawableIds
import rs.lib.mp.event.ObjectEventListener
import geom.Vector2
import app.thumbnail.ThumbnailLoader
import yo.app.R

class NewLandscapeFragment : Fragment() {

    private lateinit var categories: RecyclerView
    private lateinit var adapter: CategoriesAdapter
    private lateinit var progressBar: View
    private var thumbnailSize: Int = 0
    private lateinit var landscapeThumbnailLoader: ThumbnailLoader
    /**
     * Cleared when a landscape is clicked, and passed to the loader's dispose in onDestroyView.
     */
    private var loadThumbnails = true

    private lateinit var viewModel: NewLandscapesViewModel

    /**
     * Shared by every category row's inner RecyclerView, so landscape item views can be reused
     * across categories.
     */
    private val recycledViewPool = RecyclerView.RecycledViewPool()

    private val categoriesListener = object : ObjectEventListener<List<CategoryViewItem>?> {
        override fun onEvent(value: List<CategoryViewItem>?) {
            updateCategories(value as List<CategoryViewItem>)
        }
    }

    /**
     * Replaces the whole list; setItems does not notify the adapter, so notifyDataSetChanged is
     * needed here.
     */
    private fun updateCategories(items: List<CategoryViewItem>) {
        setProgressVisible(false)
        adapter.setItems(items)
        adapter.notifyDataSetChanged()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val activity = requireActivity()
        val root = inflater.inflate(R.layout.new_landscapes_fragment, container, false)

        // A single size is used for both loader dimensions and item width and height, so
        // thumbnails are square: a size of 120 gives a Vector2 of 120.0 by 120.0.
        thumbnailSize = LandscapeCoverSizing.thumbnailSize(activity)

        val t = ThumbnailLoader(activity)
        landscapeThumbnailLoader = t
        t.thumbnailSize = Vector2(thumbnailSize.toFloat(), thumbnailSize.toFloat())
        progressBar = root.findViewById(R.id.progress_bar)
        categories = root.findViewById(R.id.categories)

        val layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        categories.setLayoutManager(layoutManager)

        viewModel = ViewModelProviders.of(this).get(NewLandscapesViewModel::class.java)
        // The listener is added before loadCategories, so a result the view model sends during
        // that call is not missed.
        viewModel.categories.add(categoriesListener)
        val emptyList: List<CategoryViewItem> = CollectionUtils.emptyList()
        // Starts empty; the categories stay hidden behind nothing until the first result makes
        // them visible.
        adapter = CategoriesAdapter(emptyList)
        categories.setAdapter(adapter)

        viewModel.loadCategories()

        return root
    }

    /**
     * The listener is removed here, so results that arrive after the view is gone do not touch
     * released views.
     */
    override fun onDestroyView() {
        Log.trace(L, "onDestroyView")

        landscapeThumbnailLoader.dispose(loadThumbnails)
        viewModel.categories.remove(categoriesListener)

        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()
        Logger.info(L, "onStart")
    }

    /**
     * Shows the progress bar or the category list, never both.
     */
    private fun setProgressVisible(yes: Boolean) {
        progressBar.setVisibility(if (yes) View.VISIBLE else View.GONE)
        categories.setVisibility(if (yes) View.GONE else View.VISIBLE)
    }

    private inner class CategoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val titleView: TextView
        private val landscapesView: RecyclerView

        init {
            titleView = itemView.findViewById(R.id.title)
            landscapesView = itemView.findViewById(R.id.list)

            // The layout manager uses the fragment's activity.
            val layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
            landscapesView.setLayoutManager(layoutManager)
            landscapesView.setRecycledViewPool(recycledViewPool)
            landscapesView.addOnScrollListener(LandscapesScrollListener(this@NewLandscapeFragment))
        }

        fun bind(position: Int, item: CategoryViewItem) {

            titleView.setText(item.title)

            // A recycled holder keeps its inner adapter and only swaps its items; setItems
            // notifies that adapter itself.
            if (landscapesView.getAdapter() == null) {
                val adapter = LandscapesAdapter(item.items)
                landscapesView.setAdapter(adapter)
            } else {
                val adapter = landscapesView.getAdapter() as LandscapesAdapter
                adapter.setItems(item.items)
            }
        }
    }

    private inner class CategoriesAdapter(private var items: List<CategoryViewItem>) : RecyclerView.Adapter<CategoryViewHolder>() {

        override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): CategoryViewHolder {
            val inflater = requireActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val view = inflater.inflate(R.layout.new_landscapes_category_view_item, viewGroup, false)
            return CategoryViewHolder(view)
        }

        override fun onBindViewHolder(categoryViewHolder: CategoryViewHolder, position: Int) {
            categoryViewHolder.bind(position, items[position])
        }

        override fun getItemCount(): Int {
            return items.size
        }

        fun setItems(items: List<CategoryViewItem>) {
            this.items = items
        }
    }

    private inner class LandscapeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val thumbnailView: ImageView
        private val titleView: TextView

        init {
            thumbnailView = itemView.findViewById(R.id.thumbnail)
            titleView = itemView.findViewById(R.id.title)
        }

        fun bind(position: Int, item: LandscapeViewItem) {
            val uriString = item.thumbnailUrl

            titleView.setText(item.title)

            // The placeholder is set first so a recycled view never shows the previous landscape's
            // thumbnail; items with an empty URL keep the placeholder.
            thumbnailView.setImageResource(DrawableIds.thumbnailPlaceholder)

            if (!TextUtils.isEmpty(uriString)) {
                landscapeThumbnailLoader.loadThumbnail(position, item, thumbnailView)
            }

            // The listener is replaced on each bind, so a recycled view always selects its current
            // item.
            val listener = View.OnClickListener { v: View ->
                loadThumbnails = false
                viewModel.selectLandscape(item)
            }
            itemView.setOnClickListener(listener)
        }
    }

    private inner class LandscapesAdapter(items: List<LandscapeViewItem>) : RecyclerView.Adapter<LandscapeViewHolder>() {

        private var items: List<LandscapeViewItem>

        init {
            this.items = CollectionUtils.emptyList()
            this.items = items
        }

        override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): LandscapeViewHolder {
            val inflater = requireActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val view = inflater.inflate(R.layout.new_landscapes_landscape_view_item, viewGroup, false)

            val lp = view.getLayoutParams()
            // thumbnailSize is already an Int, so this round trip keeps it unchanged (120 stays
            // 120); each item view is sized to match the loader.
            lp.width = NumberUtils.roundFloatToInt(thumbnailSize.toFloat())
            lp.height = NumberUtils.roundFloatToInt(thumbnailSize.toFloat())

            return LandscapeViewHolder(view)
        }

        override fun onBindViewHolder(landscapesListViewHolder: LandscapeViewHolder, position: Int) {
            landscapesListViewHolder.bind(position, items[position])
        }

        override fun getItemCount(): Int {
            return items.size
        }

        /**
         * Replaces the list and refreshes every visible item; callers rebinding a row need no
         * extra notify.
         */
        fun setItems(items: List<LandscapeViewItem>) {
            this.items = items

            notifyDataSetChanged()
        }
    }

    companion object {

        private const val L = "NewLandscapeFragment"
    }
}
