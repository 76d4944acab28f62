package yo.host.ui.landscape

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.host.ActivityResultController
import app.host.PermissionMode
import app.host.StoragePermissionWizard
import app.jalvetix.LandscapeViewModelFactory
import app.landscape.category.ObviTiaArgs
import app.landscape.repo.ImportedLandscapeRepository
import app.landscape.repo.MelvaDexRepository
import app.landscape.ui.CategoryViewItem
import app.landscape.ui.LandscapeOrganizerViewModel
import app.landscape.ui.LandscapeViewItem
import app.source.CategorySource
import app.thumbnail.ThumbnailLoader
import app.thumbnail.ThumbnailLoader2
import bundleutil.BundleReader
import bundleutil.toBundle
import common.Bundle2
import coversize.LandscapeCoverSizing
import geom.Vector2
import i18n.Localizer
import itemholder.ItemViewHolder
import itemholder.ViewHolderModel
import landscape.control.LandscapeBundleFactory
import organizer.LandscapeParams
import rs.lib.mp.event.MotionSignal
import viewutil.setVisible
import yo.app.R
import yo.host.ui.landscape.card.CalreNoActivity
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.GeoLandscapeBinding
import yo.lib.mp.model.landscape.author.LandscapeStorageNotifier
import yo.lib.mp.model.landscapeStorage
import yo.lib.mp.model.storage.YoStorage

/**
 * The landscape organizer over the main screen: the landscape categories, each a row of
 * thumbnails; a tap opens the landscape's card, a category's title shows all of its landscapes
 * in landscape_categories_fragment, where the host puts them.
 */
class LandscapeOrganizerFragment : Fragment(), ViewHolderModel {
    /**
     * Dispatched with the fragment each time it is created, so its host binds the view model again.
     */
    val viewModel = MotionSignal<Fragment>()

    /**
     * Dispatched with the fragment when it is detached.
     */
    val thumbnailLoader = MotionSignal<Any?>()

    /**
     * Dispatched before the organizer opens another activity, and once that activity has closed.
     */
    val finishSignal = MotionSignal<Any?>()
    val resultSignal = MotionSignal<Any?>()

    private lateinit var source: CategorySource
    private lateinit var loader: ThumbnailLoader
    private lateinit var adapter: CategoriesAdapter
    private lateinit var list: RecyclerView
    private val resultController = ActivityResultController()

    /**
     * The landscape the lists scroll to once a category lists it; centred with isScrollToMiddle.
     */
    private var scrollTarget: String? = null
    private var isScrollToMiddle = false
    private val sourceListener: (Any?) -> Unit = { adapter.setItems(source.getCategories()) }

    /**
     * The main screen reads the fragment's own view model; an activity that hosts the organizer
     * alone (TvLandscapeOrganizerActivity) reads the activity's.
     */
    private val organizerViewModel: LandscapeOrganizerViewModel
        get() = ViewModelProvider(if (parentFragment == null) requireActivity() else this, LandscapeViewModelFactory.instance).get(LandscapeOrganizerViewModel::class.java)

    private val locationId: String
        get() = YoModel.locationManager.selectedId

    private val isGeoLocation: Boolean
        get() = locationId == "#home" && YoModel.locationManager.isGeoLocationEnabled()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val params = LandscapeOrganizerViewModel.fromBundle(Bundle2(BundleReader.toMap(arguments ?: Bundle())))
        // A recreated organizer opened the link's card already.
        if (savedInstanceState != null) params.replyToCommentParams = null
        scrollTarget = params.scrollToLandscape
        isScrollToMiddle = params.isScrollToMiddle
        organizerViewModel.setOnCardRequest { if (isAdded) openLinkedCard(it) }
        organizerViewModel.updateOrganizerParams(params)
        val landscapeParams = LandscapeParams()
        landscapeParams.selectedLandscapeId = params.selectedLandscapeId
        // Opened only to choose a landscape (the TV's and the wallpaper's organizer): no adding,
        // restoring or links.
        landscapeParams.restricted = arguments?.getBoolean("extra_landscape_selection_mode") == true
        MelvaDexRepository.params = landscapeParams
        ImportedLandscapeRepository.organizerParams = landscapeParams
        viewModel.dispatch(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.landscape_organizer_fragment, container, false)
        val size = LandscapeCoverSizing.thumbnailSize(requireContext()).toFloat()
        loader = ThumbnailLoader(requireActivity())
        loader.thumbnailSize = Vector2(size, size)
        loader.thumbReady.add { showThumbnail(it as ThumbnailLoader2.ThumbReadyEvent) }
        adapter = CategoriesAdapter()
        list = view.findViewById(R.id.categories)
        list.layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        list.adapter = adapter
        source = CategorySource()
        source.selectedLandscapeId = organizerViewModel.params.selectedLandscapeId
        source.onChange.add(sourceListener)
        adapter.setItems(source.getCategories())
        view.findViewById<View>(R.id.photo_buttons).visibility = if (organizerViewModel.params.isOpenCameraEnabled) View.VISIBLE else View.GONE
        view.findViewById<View>(R.id.gallery_button).setOnClickListener { organizerViewModel.onPhotoSourceSelected(false) }
        view.findViewById<View>(R.id.camera_button).setOnClickListener { organizerViewModel.onPhotoSourceSelected(true) }
        return view
    }

    /**
     * The organizer is hidden, not closed, after a choice: shown again, it lists the categories anew,
     * scrolled to the landscape its new params name, and loads the showcase again if it failed to
     * load.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        if (hidden) return
        scrollTarget = organizerViewModel.params.scrollToLandscape
        isScrollToMiddle = organizerViewModel.params.isScrollToMiddle
        source.selectedLandscapeId = organizerViewModel.params.selectedLandscapeId
        source.reload()
        adapter.setItems(source.getCategories())
    }

    override fun onDestroyView() {
        source.dispose()
        loader.dispose(false)
        super.onDestroyView()
    }

    override fun onDetach() {
        super.onDetach()
        thumbnailLoader.dispatch(this)
    }

    /**
     * A page opened over the category list closes first; false when there is none.
     */
    fun onBackPressed(): Boolean {
        if (childFragmentManager.backStackEntryCount == 0) return false
        childFragmentManager.popBackStack()
        return true
    }

    override fun onItemClick(index: Int, item: LandscapeViewItem) {
        openCard(LandscapeBundleFactory.buildLandscapeBundle(locationId, isGeoLocation, item, geoLandscapeBinding = if (isGeoLocation) GeoLandscapeBinding.read(locationId) else null))
    }

    private fun openCard(bundle: Bundle2) {
        val intent = Intent(activity, CalreNoActivity::class.java)
        intent.putExtras(bundle.toMap().toBundle())
        finishSignal.dispatch(null)
        startActivityForResult(intent, 1)
    }

    /**
     * The card of the landscape a link names, scrolled to its comments when the link names the
     * comment to reply to.
     */
    private fun openLinkedCard(params: LandscapeOrganizerViewModel.Params) {
        val reply = params.replyToCommentParams as Map<*, *>
        val item = LandscapeViewItem.fromJsonString(reply["item"] as String)
        // A link without a comment's anchor gives an empty comment.
        val comment = (reply["comment"] as String?)?.ifEmpty { null }
        openCard(LandscapeBundleFactory.buildLandscapeBundle(locationId, isGeoLocation, item, comment != null, commentHex = comment))
    }

    override fun onItemLongClick(item: LandscapeViewItem) {
        if (item.category == "author") MelvaDexRepository.deleteItem(item) else ImportedLandscapeRepository.removeItem(item)
    }

    override fun onItemMenuRequest(index: Int, item: LandscapeViewItem): Boolean = false

    override fun loadThumbnail(index: Int, item: LandscapeViewItem, view: ImageView) {
        loader.loadThumbnail(index, item, view)
    }

    /**
     * A thumbnail made from its landscape's files: the cell that asked for it is bound again.
     */
    private fun showThumbnail(e: ThumbnailLoader2.ThumbReadyEvent) {
        for (i in 0 until list.childCount) {
            val landscapes = list.getChildAt(i).findViewById<RecyclerView>(R.id.list).adapter as? LandscapesAdapter ?: continue
            if (landscapes.category.items.getOrNull(e.index)?.landscapeId == e.viewItem.landscapeId) landscapes.notifyItemChanged(e.index)
        }
    }

    /**
     * The card's result: 10 opens its landscape, 14 a surprise, 17 to 19 an edit page, 12 tells of
     * its landscape deleted; an unlocked landscape stays in the organizer.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultController.handleActivityResult(requestCode, resultCode, data)) return
        resultSignal.dispatch(null)
        val extras = data?.extras ?: return
        val item = LandscapeViewItem.fromJsonString(extras.getString("item") ?: return)
        when {
            resultCode == 14 -> organizerViewModel.onSurpriseSelected(checkNotNull(extras.getString("surprise_id")))
            extras.getBoolean("landscape_unlocked") -> organizerViewModel.onLandscapeUnlocked(item)
            resultCode == 10 -> organizerViewModel.onCalreNoSelected(item, extras.getString("geoLandscapeBinding"))
            resultCode in 17..19 -> organizerViewModel.onEditPageSelected(resultCode, item)
            resultCode == 12 -> organizerViewModel.onLandscapesDeleted(listOf(item))
        }
    }

    private fun showCategory(category: CategoryViewItem) {
        val args = ObviTiaArgs.createArgs(locationId, isGeoLocation, category)
        organizerViewModel.moreDialogRequests.dispatch(Bundle2(args.toMap()))
    }

    /**
     * The user picks the storage folder that holds the landscapes they made (before a reinstall),
     * and "My landscapes" lists them. A folder chosen before that is gone is forgotten first, as an
     * import does, so the wizard asks for another.
     */
    private fun restoreLandscapes() {
        val storage = YoStorage.landscapeStorage
        if (!storage.isStorageDirAvailable()) storage.forgetCurrentStorageFolder()
        val wizard = StoragePermissionWizard(this, resultController)
        wizard.resultEvent.once { if (it == StoragePermissionWizard.Result.OK) LandscapeStorageNotifier.dispatchMajorChange() }
        wizard.start(PermissionMode.RESTORATION)
    }

    private inner class CategoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val titleView: TextView = itemView.findViewById(R.id.title)
        private val landscapesView: RecyclerView = itemView.findViewById(R.id.list)
        private val restoreButton: Button = itemView.findViewById(R.id.restore_button)

        init {
            landscapesView.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
            restoreButton.text = Localizer.get("Restore")
            restoreButton.setOnClickListener { restoreLandscapes() }
        }

        fun bind(category: CategoryViewItem) {
            titleView.text = category.title
            titleView.setOnClickListener { if (category.showMore) showCategory(category) }
            restoreButton.setVisible(category.showRestore)
            landscapesView.adapter = LandscapesAdapter(category)
            val index = category.items.indexOfFirst { it.landscapeId == scrollTarget }
            if (index < 0) return
            val offset = if (isScrollToMiddle) (list.width - loader.thumbnailSize.x.toInt()) / 2 else 0
            (landscapesView.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(index, offset)
            scrollTarget = null
        }
    }

    private inner class CategoriesAdapter : RecyclerView.Adapter<CategoryViewHolder>() {
        private var items: List<CategoryViewItem> = emptyList()

        fun setItems(items: List<CategoryViewItem>) {
            this.items = items
            notifyDataSetChanged()
            val row = items.indexOfFirst { category -> category.items.any { it.landscapeId == scrollTarget } }
            if (row >= 0) list.scrollToPosition(row)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryViewHolder =
            CategoryViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.new_landscapes_category_view_item, parent, false))

        override fun onBindViewHolder(holder: CategoryViewHolder, position: Int) {
            holder.bind(items[position])
        }

        override fun getItemCount(): Int = items.size
    }

    private inner class LandscapesAdapter(val category: CategoryViewItem) : RecyclerView.Adapter<ItemViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.landscape_item_layout, parent, false)
            val size = loader.thumbnailSize.x.toInt()
            view.findViewById<View>(R.id.image).layoutParams.apply {
                width = size
                height = size
            }
            return ItemViewHolder(view, this@LandscapeOrganizerFragment)
        }

        override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
            holder.setItem(position, category, category.items[position])
        }

        override fun getItemCount(): Int = category.items.size
    }
}
