/*
 * Shows one landscape card as a single scrolling list and drives it from CalreNoViewModel, with
 * comment, cover and sign-in view models beside it. The RecyclerView uses a ConcatAdapter whose
 * sub-adapters sit in a fixed order: header, comments, footer, placeholder. The index-based
 * getters depend on that order. Nearly all header work waits until the header adapter binds its
 * view and calls onHeaderViewBound. That is why every getter that reads from headerView fails or
 * returns null before that bind, and again after a rotation or onDestroyView clears it. Sharing
 * may have to wait for the cover or the manifest to load. The sharePending flag carries that wait
 * across onShareClick, the cover listeners and onManifestLoaded. Child fragments are found by tag,
 * so they must have been added before any getter reads them.
 */
package calreno

import ads.RewardedAdDialogController as RewardedVideoController
import app.App
import geo.dialog.RadioChoiceDialog
import cardmenu.CardMenuHelper
import landscape.card.DalteDexViewModel
import landscape.card.CalreNoViewModel
import app.landscape.ui.ActionModeState
import app.landscape.ui.LandscapeViewItem
import ui.ActivityResultEvent
import state.LoadState
import organizer.ButtonState
import ui.DialogState
import organizer.FinishResult
import organizer.PropertyItem
import organizer.ToastMessage
import app.serverinfo.CoverFragment
import app.serverinfo.FooterViewAdapter
import app.serverinfo.ErrorFooterViewHolder
import cardview.HeaderViewAdapter
import cardview.HeaderViewHolder
import cardview.LandscapeCoverShareController
import cardview.PlaceholderViewAdapter
import app.serverinfo.ServerInfoFragment
import items.CommentsAdapterItem
import app.comments.CommentsFragment2 as CommentEditFragment
import app.comments.CommentsAdapter
import app.comments.CommentsFragment
import app.comments.CommentFragment as ReplyFragment
import app.comments2.CommentItem
import app.comments2.CommentsViewModel
import commentsmodel.SignInViewModel
import common.LandscapeShareHelper
import common.LandscapeShareTask
import common.MenuDialogs
import common.MenuItemsAdapter
import core.AppFlags
import app.log.Logger
import decoration.CardItemDecoration
import device.DeviceInfo
import reporting.ErrorReporter
import fragments.FragmentUtil
import i18n.Localizer as Strings
import intents.IntentHelper
import navigation.BackNavigationClickListener
import common.Bundle2 as Params
import preview.LandscapeThumbnailLoader
import rs.lib.mp.event.createListener
import rs.lib.mp.pixi.Size
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.ui.RadioItem
import app.host.BackHandlingFragment as BaseFragment
import ui.MenuItemData
import ui.TextInputDialog
import uiutil.DisplayUtil
import uiutil.MenuUtil
import app.activity.ActivityUtils as UnlockScreens
import bundleutil.BundleReader
import bundleutil.BundleWriter
import utils.DrawableUtil
import viewutil.TextViewUtil as ViewUtil
import yo.app.R
import yo.host.ui.landscape.card.CalreNoDialogActivity
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.ad.RewardedVideoResult
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.ui.LandscapeSurpriseMenuItem
import yo.ui.view.ProgressView
import yo.ui.view.PropertyView
import yo.ui.view.YoSwitch
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.SpannedString
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton

/**
 * Lifecycle order matters here. onCreate wires the view-model callbacks. createView builds the
 * list and the reply fragment. onViewCreated attaches the other child fragments, and only on a
 * fresh start. The header is filled in later, when it is bound.
 */
class CalreNoFragment : BaseFragment() {
    /**
     * Assigned in createView. The recyclerView and progressView getters search inside it, so they
     * cannot be used before createView runs.
     */
    private lateinit var rootView: ViewGroup
    /**
     * Null until the header adapter binds its view. It is reset to null when the orientation
     * changes outside the dialog activity, and in onDestroyView. Getters that wrap it in
     * checkNotNull throw while it is null.
     */
    private var headerView: View? = null
    private lateinit var viewModel: CalreNoViewModel
    private lateinit var toolbar: Toolbar
    /**
     * Holds -1 until onCreate stores the real orientation. onConfigurationChanged compares against
     * it to detect a rotation.
     */
    private var lastOrientation = -1
    private lateinit var myDalteDexShareController: LandscapeCoverShareController
    private lateinit var bindingProperty: PropertyView
    private lateinit var signInViewModel: SignInViewModel
    private var landscapeDialog: Dialog? = null
    private lateinit var commentsViewModel: CommentsViewModel
    private lateinit var coverViewModel: DalteDexViewModel
    private var landscapePreview: LandscapeThumbnailLoader? = null
    private var rewardedVideoController: RewardedVideoController? = null
    /**
     * True while a share waits for the cover image or the landscape manifest. onCoverLoading,
     * onCoverLoadingFinished and onManifestLoaded read it, and startShare clears it.
     */
    private var sharePending = false
    private var confirmDialog: AlertDialog? = null
    private var savedStatusBarColor = 0
    /**
     * Once set, this stays true for the life of the instance. A header rebuilt after rotation
     * therefore does not record the black colour as the original one.
     */
    private var statusBarColorSaved = false
    private val blackColor = Color.BLACK
    /**
     * Computed on first read as 1.5 times the display base size, then cached. It needs an attached
     * context, so it must first be read after attach. For example, a base size of 400 gives 600
     * px.
     */
    private val maxWidth by lazy {
        computeMaxWidth()
    }

    /**
     * The observers are kept as fields so that the exact same instance can later be removed.
     * onHeaderViewBound removes each one before adding it again, or checks hasListener first, so
     * repeated header binds do not register twice.
     */
    private val loggedInObserver = { value: Boolean? -> onLoggedInChanged(value) }
    private val commentsListObserver = { list: List<*>? -> onCommentsListChanged(list) }
    private val progressObserver = { value: Boolean? -> onProgressChanged(value) }
    /**
     * Added to the cover view model only in showCoverFragment. setupCover removes these two before
     * each rebind, and onDestroy clears every listener on both signals.
     */
    private val coverLoadingObserver = createListener { loading: Boolean -> onCoverLoading(loading) }
    private val coverLoadedObserver = createListener { loaded: Boolean -> onCoverLoadingFinished(loaded) }
    private val landscapeLoadedObserver = { item: LandscapeViewItem? -> onLandscapeLoaded(item) }

    init {
        logTag = "LandscapeOrganizer::CalreNoFragment"
    }

    private fun onLoginPanelChanged(it: Boolean) {
        updateLoginPanel(it)
    }

    /**
     * Looked up inside rootView on each access, not cached.
     */
    private val recyclerView: RecyclerView
        get() = rootView.findViewById<View>(R.id.recycler_view) as RecyclerView

    /**
     * Shows the geo-binding title and the title of the currently selected item. The view is
     * visible only for geo-location landscapes. A click sets the show flag, which
     * setGeoDialogVisible observes and answers by opening the choice dialog.
     */
    private fun bindPropertyView() {
        val pv = bindingProperty
        val padding = resources.getDimensionPixelSize(R.dimen.content_padding)
        pv.setTopBottomPadding(padding)
        pv.setTitle(viewModel.geoBindingViewModel.title)
        ViewUtil.setVisible(pv, viewModel.isGeoLocation)
        val item = viewModel.geoBindingViewModel.findSelectedItem()
        pv.setSummary(item.title)
        pv.setOnClickListener { view -> onPropertyClick(view) }
    }

    private fun onSignInButtonChanged(signIn: ButtonState) {
        updateSignInButton(signIn)
    }

    /**
     * Casts without a null check, so reading it throws if no fragment carries this tag.
     * onViewCreated adds that fragment only on a fresh start.
     */
    private val editFragment: CommentEditFragment
        get() = childFragmentManager.findFragmentByTag("CommentEditFragment") as CommentEditFragment

    /**
     * The adapters are added in this order: header at 0, comments at 1, footer at 2, placeholder
     * at 3. The commentsAdapter, footerAdapter, headerAdapter and placeholderAdapter getters index
     * into exactly this order. SHARED_STABLE_IDS makes the stable ids of all sub-adapters share
     * one id space.
     */
    private fun createViewAdapter() {
        val config = ConcatAdapter.Config.Builder()
            .setStableIdMode(ConcatAdapter.Config.StableIdMode.SHARED_STABLE_IDS)
            .setIsolateViewTypes(true)
            .build()
        val concatAdapter = ConcatAdapter(config)
        concatAdapter.addAdapter(createHeaderAdapter())
        concatAdapter.addAdapter(CommentsAdapter())
        // The footer's retry action is forwarded to the comments view model, which decides how to
        // reload.
        val footerListener = object : ErrorFooterViewHolder.OnRetryListener {
            override fun onRetry() {
                commentsViewModel.onFooterClick()
            }
        }
        val footerAdapter = FooterViewAdapter().apply {
            setHasStableIds(true)
            setRetryListener(footerListener)
        }
        concatAdapter.addAdapter(footerAdapter)
        val placeholderAdapter = PlaceholderViewAdapter().apply {
            setHasStableIds(true)
        }
        concatAdapter.addAdapter(placeholderAdapter)
        recyclerView.adapter = concatAdapter
        // When the card opens scrolled to the comments, placeholders make the list tall enough to
        // scroll before any comment arrives. The count is the screen height over the placeholder
        // height, plus one. For example, 1920 / 200 = 9, plus 1 gives 10 rows.
        // onCommentsListChanged sets the count back to 0.
        if (shouldScrollToComments()) {
            val commentHeight = resources.getDimensionPixelSize(R.dimen.comment_placeholder_height)
            placeholderAdapter.setItemCount(resources.displayMetrics.heightPixels / commentHeight + 1)
        }
    }

    /**
     * The listener fires each time the header row is bound, including after refresh, and hands the
     * view to onHeaderViewBound.
     */
    private fun createHeaderAdapter(): HeaderViewAdapter {
        val listener = object : HeaderViewHolder.Listener {
            override fun onViewBound(view: View) {
                onHeaderViewBound(view)
            }
        }
        val adapter = HeaderViewAdapter(listener)
        adapter.setHasStableIds(true)
        return adapter
    }

    private fun onPropertyClick(view: View) {
        viewModel.geoBindingViewModel.show.value = true
    }

    private fun onLogoutButtonChanged(logout: ButtonState) {
        updateActionButton(logout)
    }

    /**
     * Needs the reply and comments fragments to be present under their tags. The comments fragment
     * is given the shared recycler view and the comments sub-adapter at index 1.
     */
    private fun setupCommentFragments() {
        replyFragment.setVisibilityListener { visible: Boolean -> updateAuthViewVisibility(visible) }
        commentsFragment.initialize(recyclerView, commentsAdapter)
    }

    private fun onCoverManifestChanged(manifest: Boolean) {
        onManifestLoaded(manifest)
    }

    private fun updateAuthViewVisibility(visible: Boolean) {
        // Returning early here keeps the commentsHeader getter from throwing when no header is
        // bound.
        headerView ?: return
        ViewUtil.setShown(commentsHeader, visible)
    }

    private fun onCommentLoadingStatus(status: LoadState) {
        // RecyclerView does not allow adapter changes while it computes a layout. The footer
        // update is therefore posted to run after the current layout pass.
        if (recyclerView.isComputingLayout) {
            Logger.warn(
                "LandscapeOrganizer::CalreNoFragment",
                "onCommentLoadingStatusChange: isComputingLayout=" + recyclerView.isComputingLayout
            )
            recyclerView.post { postCommentLoadingStatus(status) }
        } else {
            footerAdapter.setState(status)
        }
    }

    /**
     * With no arguments at all this throws. With arguments but no such key, getBoolean yields
     * false.
     */
    private fun shouldScrollToComments(): Boolean {
        val value = arguments?.getBoolean("scrollToComments")
        return checkNotNull(value)
    }

    private fun setupCommentsIfAuthorized() {
        val item = viewModel.landscapeItemState.value ?: return
        // Comment fragments are wired up only when the card allows comments and user auth is
        // available. onHeaderViewBound applies the same test to the comments header and to the
        // edit fragment.
        if (item.isCommentsEnabled() && YoModel.isUserAuthAvailable) {
            setupCommentFragments()
        }
    }

    private fun postCommentLoadingStatus(status: LoadState) {
        footerAdapter.setState(status)
    }

    /**
     * Removes the cover listeners and disposes the thumbnail loader first, so a repeated bind
     * starts clean. The layout counted as portrait, which includes tablets and TVs, gets a cover
     * fragment. A phone held sideways gets a plain thumbnail instead.
     */
    private fun setupCover(headerView: View) {
        coverViewModel.isLoading.removeListener(coverLoadingObserver)
        coverViewModel.isLoaded.removeListener(coverLoadedObserver)
        landscapePreview?.dispose()
        if (isPortrait()) {
            showCoverFragment(headerView as ViewGroup)
        } else {
            setupCoverImage()
        }
    }

    private fun onCommentFooterText(text: String?) {
        // Same reason as in onCommentLoadingStatus: the footer text is changed only outside a
        // layout pass.
        if (recyclerView.isComputingLayout) {
            recyclerView.post { setFooterText(text) }
        } else {
            footerAdapter.setErrorMessage(text)
        }
    }

    /**
     * Removes any earlier CoverFragment so that only one is attached. commitNow attaches the new
     * fragment before bindViews is called on it. If no landscape item is present, it returns after
     * the removal and adds no cover listeners.
     */
    private fun showCoverFragment(headerView: ViewGroup) {
        val fm = childFragmentManager
        FragmentUtil.removeByTag(fm, "CoverFragment")
        val landscapeItem = viewModel.landscapeItemState.value ?: return
        val fragment = CoverFragment.newInstance(landscapeItem)
        childFragmentManager.beginTransaction().add(fragment, "CoverFragment").commitNow()
        val coverView = ViewUtil.getLayoutInflater(headerView).inflate(R.layout.landscape_cover, headerView, false)
        val placeholder = headerView.findViewById<ViewGroup>(R.id.landscape_preview_placeholder)
        placeholder.addView(coverView)
        headerView.setOnClickListener { view -> onHeaderClicked(view) }
        fragment.bindViews(coverView)
        coverViewModel.isLoading.addListener(coverLoadingObserver)
        coverViewModel.isLoaded.addListener(coverLoadedObserver)
    }

    private fun setFooterText(text: String?) {
        footerAdapter.setErrorMessage(text)
    }

    /**
     * Scrolls so the comment's bottom edge sits the bottom offset above the list's bottom. The
     * offset passed in is the recycler height minus the item height minus that offset. For
     * example, 1600 − 300 − 100 = 1200, so the item's top lands at 1200 and its bottom at 1500.
     * The position is one more than the comment index because the header occupies position 0 of
     * the concat adapter.
     */
    private fun scrollItemToBottom(position: Int) {
        val wrapper = concatAdapter.adapters[1] as CommentsAdapter
        val item = wrapper.getItem(position) as CommentsAdapterItem
        Logger.info("LandscapeOrganizer::CalreNoFragment", "scrollItemToTheBottom: scroll to item ${item.itemId()}")
        val viewHolder = item.viewHolder()
        var scrollBy = 0
        if (viewHolder != null) {
            scrollBy = recyclerView.height - viewHolder.itemView.height -
                    resources.getDimensionPixelSize(R.dimen.comment_bottom_offset)
        }
        // No scroll happens when the view holder is not attached, or when the item plus the offset
        // is at least as tall as the list.
        if (scrollBy > 0) {
            (recyclerView.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(position + 1, scrollBy)
        }
    }

    private fun onHeaderClicked(view: View) {
        viewModel.onPlayClicked()
    }

    /**
     * Returns without starting anything if the args, their map or the bundle is missing. The
     * result comes back to onActivityResult under the request's own code.
     */
    private fun startShareActivity(request: ActivityResultEvent) {
        val params = request.args ?: return
        val map = params.toMap() ?: return
        val bundle = BundleWriter.fromMap(map) ?: return
        val context = requireContext()
        val uri = Uri.parse(request.url)
        startActivityForResult(IntentHelper.createIntent(context, uri, bundle), request.requestCode)
    }

    /**
     * Tablets and TVs always take the portrait path, whatever their orientation, so they always
     * use the cover-fragment layout.
     */
    private fun isPortrait(): Boolean {
        return DeviceInfo.isTablet() || DeviceInfo.isTv() ||
                resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
    }

    /**
     * Throws until createViewAdapter has set the adapter.
     */
    private val concatAdapter: ConcatAdapter
        get() = checkNotNull(recyclerView.adapter) as ConcatAdapter

    /**
     * Code 11 is also used by onShareTaskFinished. onActivityResult handles only code 4 itself, so
     * results for 11 go to super.
     */
    private fun startActivityForShare(it: Intent) {
        startActivityForResult(it, 11)
    }

    /**
     * If the comment's view holder is not attached (it is off screen), the method first scrolls
     * the comment to the top after the next layout. After one more layout it places the comment at
     * the bottom and then runs the task. A comment already on screen is placed and its task runs
     * at once.
     */
    private fun scrollToCommentThen(position: Int, task: () -> Unit) {
        val wrapper = concatAdapter.adapters[1] as CommentsAdapter
        val item = wrapper.getItem(position) as CommentsAdapterItem
        if (item.viewHolder() == null) {
            ViewUtil.doOnGlobalLayout(recyclerView) {
                (recyclerView.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(position + 1, 0)
                ViewUtil.doOnGlobalLayout(recyclerView) { onCommentScrolled(position, task) }
            }
            return
        }
        scrollItemToBottom(position)
        task.invoke()
    }

    private fun onCommentScrolled(position: Int, task: () -> Unit) {
        scrollItemToBottom(position)
        task.invoke()
    }

    /**
     * Returns if there is no thumbnail view or no item. The thumbnail is made a square of
     * maxWidth. The cover text is capped at maxWidth minus the padding on both sides; for example,
     * 600 − 2×16 = 568. A null bitmap leaves whatever image was shown before.
     */
    private fun setupCoverImage() {
        val thumbnail = thumbnailView ?: return
        val landscapeItem = viewModel.landscapeItemState.value ?: return
        landscapePreview?.dispose()
        coverTextView?.maxWidth = maxWidth - resources.getDimensionPixelSize(R.dimen.content_padding) * 2
        val params = thumbnail.layoutParams
        params.width = maxWidth
        params.height = maxWidth
        thumbnail.layoutParams = params
        val listener = createListener { bitmap: Bitmap? ->
            if (bitmap != null) {
                thumbnail.scaleType = ImageView.ScaleType.CENTER_CROP
                thumbnail.setImageBitmap(bitmap)
            }
        }
        val landscapePreview = LandscapeThumbnailLoader(requireContext())
        landscapePreview.setSize(Size(maxWidth.toFloat(), maxWidth.toFloat()))
        landscapePreview.onBitmapReady.addListener(listener)
        landscapePreview.load(landscapeItem)

        // The loader is kept so the next setup, and onDestroyView, can dispose of it.
        this.landscapePreview = landscapePreview
        thumbnailContainer.setOnClickListener { view -> onPlayButtonClick(view) }
    }

    private fun onPlayButtonClick(view: View) {
        viewModel.onPlayClicked()
    }

    private val commentsFragment: CommentsFragment
        get() = childFragmentManager.findFragmentByTag("CommentsFragment") as CommentsFragment

    private val commentsAdapter: CommentsAdapter
        get() = concatAdapter.adapters[1] as CommentsAdapter

    private val footerAdapter: FooterViewAdapter
        get() = concatAdapter.adapters[2] as FooterViewAdapter

    /**
     * Each read also sets the text's typeface to bold, as a side effect of the getter.
     */
    private val coverTextView: TextView?
        get() {
            val textView = headerView?.findViewById<TextView>(R.id.text_top) ?: return null
            textView.typeface = Typeface.DEFAULT_BOLD
            return textView
        }

    private fun computeMaxWidth(): Int {
        val result = (DisplayUtil.getBaseSize(requireContext()) * 1.5F).toInt()
        return result
    }

    private val commentsContainer: ViewGroup?
        get() = headerView?.findViewById(R.id.stream_header)

    private val headerAdapter: HeaderViewAdapter
        get() = concatAdapter.adapters[0] as HeaderViewAdapter

    private val placeholderAdapter: PlaceholderViewAdapter
        get() = concatAdapter.adapters[3] as PlaceholderViewAdapter

    /**
     * Throws when either the item or its info has not been loaded yet.
     */
    private val landscapeInfo: LandscapeInfo
        get() = checkNotNull(viewModel.landscapeItemState.value?.info)

    /**
     * The result intent gets the fragment's arguments first and then the options. Because options
     * are added second, they override arguments that use the same key. The activity is finished
     * right after setResult.
     */
    private fun finishWithResult(code: Int, options: Bundle, data: Uri?) {
        Logger.info("LandscapeOrganizer::CalreNoFragment", "finishWithCode: code=$code")
        requireActivity().apply {
            val intent = Intent()
            intent.putExtras(requireArguments())
            intent.putExtras(options)
            if (data != null) intent.data = data
            setResult(code, intent)
            finish()
        }
    }

    /**
     * This getter and the other checkNotNull header getters throw whenever no header is bound.
     */
    private val loginButton: Button
        get() = checkNotNull(headerView?.findViewById<Button>(R.id.login))

    private val logoutButton: Button
        get() = checkNotNull(headerView?.findViewById<Button>(R.id.logout))

    private val thumbnailContainer: View
        get() = checkNotNull(headerView?.findViewById<View>(R.id.thumbnail_container))

    /**
     * thumbnailContainer already throws when no header is bound, so a null here only means the
     * image is missing inside the container.
     */
    private val thumbnailView: ImageView?
        get() = thumbnailContainer.findViewById(R.id.thumbnail_view)

    private val placeholderView: View?
        get() = headerView?.findViewById(R.id.placeholder)

    private val progressView: ProgressView
        get() = rootView.findViewById<View>(R.id.progress_view) as ProgressView

    private val serverInfoFragment: ServerInfoFragment
        get() = childFragmentManager.findFragmentByTag("ServerInfoFragment") as ServerInfoFragment

    private val replyFragment: ReplyFragment
        get() = childFragmentManager.findFragmentByTag("ReplyFragment") as ReplyFragment

    private val commentsHeader: View
        get() = checkNotNull(headerView?.findViewById<View>(R.id.comments_header))

    private val secondaryOverlay: View?
        get() = headerView?.findViewById(R.id.secondary_overlay)

    /**
     * Runs on every header bind, including the rebind after a rotation clears headerView.
     * headerView must be assigned first, because almost every header getter reads it. Nothing else
     * happens until the landscape item has loaded.
     */
    private fun onHeaderViewBound(view: View) {
        Logger.info(
            "LandscapeOrganizer::CalreNoFragment",
            "onHeaderViewBound: isHidden=$isHidden, isVisible=$isVisible"
        )
        headerView = view
        val landscapeItem = viewModel.landscapeItemState.value ?: return
        ViewUtil.setShown(commentsHeader, landscapeItem.isCommentsEnabled() && YoModel.isUserAuthAvailable)
        setupToolbar()

        setupCover(view)
        setActivityTitle(viewModel.title)
        populateSettingsSwitches(viewModel.landscapeItemState.value)
        refreshOptionsMenu()
        logoutButton.text = Strings.get("Logout")
        logoutButton.setOnClickListener { v -> onLogoutClick(v) }
        loginButton.text = Strings.get("Login")
        loginButton.setOnClickListener { v -> onLoginButtonClick(v) }
        // Both buttons start hidden. onLoggedInChanged then shows exactly one of them.
        ViewUtil.setShown(loginButton, false)
        ViewUtil.setVisible(logoutButton, false)
        if (shouldScrollToComments()) {
            // Waits for a layout pass so that commentsHeader.top has a real value when
            // scrollToCommentsHeader uses it.
            ViewUtil.doOnGlobalLayout(commentsHeader) { scrollToCommentsHeader() }
        }
        commentsViewModel.onEditNameRequest = { initialValue: String -> showNameDialog(initialValue) }
        // The logged-in observer is removed only in onDestroy, not onDestroyView. Because it
        // outlives the view, this check keeps later binds from adding it a second time.
        if (!commentsViewModel.isLoggedIn.hasListener(loggedInObserver)) {
            commentsViewModel.isLoggedIn.add(loggedInObserver)
        }
        // Applies the current login state right away. checkNotNull throws if that value is null.
        onLoggedInChanged(commentsViewModel.isLoggedIn.value)
        commentsViewModel.onReplyRequest = { position: Int, item: CommentItem -> onReplyRequested(position, item) }
        // Remove-then-add keeps exactly one registration across repeated binds. onDestroyView
        // removes these two again.
        commentsViewModel.isProgress.remove(progressObserver)
        commentsViewModel.isProgress.add(progressObserver)
        commentsViewModel.comments.remove(commentsListObserver)
        commentsViewModel.comments.add(commentsListObserver)
        signInViewModel.onProgressChange = { value: Boolean -> updateLogoutEnabled(value) }
        // Assigned on each bind. updateSummaryFor and bindPropertyView both write through this
        // field.
        bindingProperty = view.findViewById(R.id.sky_and_furniture)
        if (viewModel.isGeoLocation) {
            bindPropertyView()
        }
        addServerInfoView(view)
        if (landscapeItem.isCommentsEnabled() && YoModel.isUserAuthAvailable) {
            editFragment.bindEditContainer(commentsHeader)
        }
        setupCommentsIfAuthorized()
        // Called last, after every header view and listener is in place.
        viewModel.onEnable()
    }

    /**
     * Keeps header item 0 as the anchor and shifts it up by the comments header's offset inside
     * it. This brings the comments header to the top of the list.
     */
    private fun scrollToCommentsHeader() {
        (recyclerView.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(0, -commentsHeader.top)
    }

    private fun onLogoutClick(view: View) {
        commentsViewModel.logout()
    }

    private fun onLoginButtonClick(view: View) {
        signInViewModel.signIn()
    }

    /**
     * Applies only to remote or native landscapes. The view is inflated against the fragment root
     * for layout params but not attached there. The container is emptied first, so a rebind
     * replaces the old view instead of stacking a new one.
     */
    private fun addServerInfoView(view: View) {
        if (!viewModel.isRemoteOrNativeLandscape) return
        val layoutInflater = ViewUtil.getLayoutInflater(view)
        val serverInfoView = layoutInflater.inflate(
            R.layout.server_info,
            this.view as ViewGroup,
            false
        ) as ViewGroup
        val serverInfoContainer = view.findViewById<ViewGroup>(R.id.server_info_container)
        serverInfoContainer.removeAllViews()
        serverInfoContainer.addView(serverInfoView)
        serverInfoFragment.bindView(serverInfoView)
    }

    private val commentHex: String?
        get() = arguments?.getString("commentHex")

    private fun updateSignInButton(it: ButtonState) {
        // Returns quietly when no header is bound or the button is absent. A hidden state stops
        // after hiding, without touching the text or the click handler.
        val header = headerView ?: return
        val btnSignIn = header.findViewById<MaterialButton>(R.id.log_in) ?: return
        ViewUtil.setVisible(btnSignIn, it.isVisible)
        if (!it.isVisible) return
        btnSignIn.icon = null
        btnSignIn.text = it.text
        btnSignIn.setOnClickListener { view -> onSignInClick(view) }
    }

    private fun onSignInClick(view: View) {
        viewModel.onLockClicked()
    }

    /**
     * Same pattern as updateSignInButton, but a visible button also gets the action icon, and a
     * click calls onOpenClicked.
     */
    private fun updateActionButton(it: ButtonState) {
        val header = headerView ?: return
        val btnAction = header.findViewById<MaterialButton>(R.id.action_button) ?: return
        ViewUtil.setVisible(btnAction, it.isVisible)
        if (!it.isVisible) return
        btnAction.text = it.text
        btnAction.icon = ContextCompat.getDrawable(requireContext(), R.drawable.ic_action_button)
        btnAction.setOnClickListener { view: View -> onActionButtonClick(view) }
    }

    private fun onActionButtonClick(view: View) {
        viewModel.onOpenClicked()
    }

    /**
     * The logout button is disabled while a sign-in is in progress, and enabled again when it
     * ends.
     */
    private fun updateLogoutEnabled(it: Boolean) {
        logoutButton.isEnabled = !it
    }

    /**
     * Exactly one of the two buttons is visible. A null value throws at checkNotNull.
     */
    private fun onLoggedInChanged(value: Boolean?) {
        val isLoggedIn = checkNotNull(value)
        ViewUtil.setVisible(logoutButton, isLoggedIn)
        ViewUtil.setVisible(loginButton, !isLoggedIn)
    }

    /**
     * Hides or shows the login panel and its buttons together. Only when the panel is shown are
     * the prompt, the reward button text, icon, click handler and width set.
     */
    private fun updateLoginPanel(it: Boolean) {
        val header = headerView ?: return
        val loginPanel = header.findViewById<View>(R.id.login_panel)
        ViewUtil.setVisible(loginPanel, it)
        header.findViewById<ViewGroup>(R.id.login_buttons).visibility = if (it) View.VISIBLE else View.GONE
        if (!it) return
        val title = header.findViewById<TextView>(R.id.hurry)
        val strings = Strings
        title.text = strings.formatRewardPrompt(3)
        val yesButton = header.findViewById<MaterialButton>(R.id.yes_button)
        yesButton.text = strings.rewardButtonText()
        val icon = ContextCompat.getDrawable(requireContext(), R.drawable.ic_reward)
        yesButton.icon = icon
        yesButton.setOnClickListener { view -> onRewardClick(view) }
        // Has an effect only in the sideways phone layout; see adjustButtonWidth.
        adjustButtonWidth(yesButton)
    }

    private fun onRewardClick(view: View) {
        showAdOrShare()
    }

    /**
     * Both overlay setters end in updateContainerVisibility, so the container follows whichever of
     * the two views is visible.
     */
    private fun updateMainViewVisibility(visible: Boolean) {
        placeholderView?.visibility = if (visible) View.VISIBLE else View.GONE
        updateContainerVisibility()
    }

    private fun updateSecondaryViewVisibility(visible: Boolean) {
        secondaryOverlay?.visibility = if (visible) View.VISIBLE else View.GONE
        updateContainerVisibility()
    }

    /**
     * The index counts every entry of getPropertyItems, including entries that are not
     * PropertyItem and got no switch. The view model therefore receives list positions, not switch
     * positions.
     */
    private fun onSwitchChanged(index: Int, v: CompoundButton, isChecked: Boolean) {
        viewModel.onPropertyChanged(index, isChecked)
    }

    /**
     * While a share is pending, the progress view follows the cover loading flag. Otherwise
     * nothing visible changes.
     */
    private fun onCoverLoading(loading: Boolean) {
        val isSharePending = sharePending
        Logger.info(
            "LandscapeOrganizer::CalreNoFragment",
            "onCoverLoading: loading=$loading isSharePending=$isSharePending"
        )
        if (isSharePending) {
            ViewUtil.setVisible(progressView, loading)
            return
        }
        sharePending = false
    }

    /**
     * The wait view cannot be cancelled. hideProgress, or a later loading state, is the only thing
     * that removes it.
     */
    private fun showPleaseWait() {
        val message = Strings.get("Please wait...")
        progressView.setText(message)
        progressView.setCancelable(false)
        ViewUtil.setVisible(progressView, true)
    }

    /**
     * Throws if the item is null, and returns if the header or the settings layout is missing. An
     * empty property list hides the whole layout.
     */
    private fun populateSettingsSwitches(item: LandscapeViewItem?) {
        checkNotNull(item)
        val headerView = this.headerView ?: return
        val settingsLayout = headerView.findViewById<ViewGroup>(R.id.settings_layout) ?: return
        val bindings = viewModel.getPropertyItems()
        if (bindings.isEmpty()) {
            ViewUtil.setVisible(settingsLayout, false)
            return
        }
        ViewUtil.setVisible(settingsLayout, true)
        // Earlier switches are removed from the last child backwards, so removing one does not
        // shift the indices still to be checked. Children that are not switches stay in place.
        for (i in settingsLayout.childCount - 1 downTo 0) {
            if (settingsLayout.getChildAt(i) is YoSwitch) settingsLayout.removeViewAt(i)
        }
        bindings.forEachIndexed { index, binding ->
            if (binding is PropertyItem) {
                val switchView = YoSwitch(requireContext())
                switchView.layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                switchView.setSummary(null)
                switchView.setText(binding.label)
                switchView.setChecked(binding.isChecked)
                switchView.setOnCheckedChangeListener { v, isChecked ->
                    onSwitchChanged(
                        index,
                        v,
                        isChecked
                    )
                }
                settingsLayout.addView(switchView)
            }
        }
    }

    /**
     * A pending share whose cover loaded and has a manifest starts now. If the manifest is
     * missing, the info is loaded and the share stays pending, because the early return skips the
     * reset. A failed load shows the error toast. In every other path the flag is cleared at the
     * end.
     */
    private fun onCoverLoadingFinished(loaded: Boolean) {
        val isSharePending = sharePending
        Logger.info(
            "LandscapeOrganizer::CalreNoFragment",
            "onCoverLoadingFinished: loaded=$loaded isSharePending=$isSharePending"
        )
        val landscapeItem = viewModel.landscapeItemState.value ?: return
        if (sharePending) {
            if (loaded) {
                val info = checkNotNull(landscapeItem.info)
                if (!info.hasManifest) {
                    startSharePending()
                    return
                }
                startShare()
            } else {
                showErrorToast()
            }
        }
        sharePending = false
    }

    /**
     * The share resumes from onManifestLoaded once the view model reports the info as loaded.
     */
    private fun startSharePending() {
        sharePending = true
        viewModel.loadLandscapeInfo()
    }

    /**
     * Builds a styled message in which two fixed phrases get bold spans, set from their start
     * offset to the current length. The positive button reports a rewarded-video result of 1 to
     * the view model, as showAdOrShare does when it skips the video. Cancel only closes the
     * dialog.
     */
    private fun showSubscriptionWarning() {
        val builder = androidx.appcompat.app.AlertDialog.Builder(requireActivity())
        val message = SpannableStringBuilder()
        var start = message.length
        message.append("\u0412\u043d\u0438\u043c\u0430\u043d\u0438\u0435.")
        message.setSpan(StyleSpan(Typeface.BOLD), start, message.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        message.append(" \u0421\u0435\u0439\u0447\u0430\u0441 \u043d\u0435\u0432\u043e\u0437\u043c\u043e\u0436\u043d\u043e \u043e\u043f\u043b\u0430\u0442\u0438\u0442\u044c \u043f\u043e\u0434\u043f\u0438\u0441\u043a\u0443. ")
        message.append("\u041f\u043e\u044d\u0442\u043e\u043c\u0443 \u043c\u044b \u0440\u0435\u0448\u0438\u043b\u0438 \u0412\u0420\u0415\u041c\u0415\u041d\u041d\u041e \u043e\u0442\u043a\u0440\u044b\u0442\u044c \u0434\u043e\u0441\u0442\u0443\u043f \u043a \u043f\u0435\u0439\u0437\u0430\u0436\u0430\u043c \u0431\u0435\u0441\u043f\u043b\u0430\u0442\u043d\u043e.\n")
        start = message.length
        message.append("\u0412\u0420\u0415\u041c\u0415\u041d\u041d\u041e.")
        message.setSpan(StyleSpan(Typeface.BOLD), start, message.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        message.append(" \u041f\u043e\u043a\u0430 \u0432\u043e\u0437\u043c\u043e\u0436\u043d\u043e\u0441\u0442\u044c \u043e\u043f\u043b\u0430\u0442\u044b \u043d\u0435 \u0432\u0435\u0440\u043d\u0435\u0442\u0441\u044f.\n")
        builder.setMessage(SpannedString(message))
        builder.setTitle("\u0412\u0420\u0415\u041c\u0415\u041d\u041d\u041e")
        builder.setNegativeButton(Strings.get("Cancel"), null)
        builder.setPositiveButton("\u0420\u0430\u0437\u0431\u043b\u043e\u043a\u0438\u0440\u043e\u0432\u0430\u0442\u044c \u043f\u0435\u0439\u0437\u0430\u0436") { _, _ ->
            viewModel.onRewardedVideoFinish(RewardedVideoResult(1))
        }
        val dialog = builder.create()
        dialog.show()
    }

    /**
     * Throws if the state has no options. The index of the chosen option goes to
     * onSecondaryAction.
     */
    private fun showLandscapeItemDialog(it: DialogState) {
        val options = checkNotNull(it.options)
        val dialog = CardMenuHelper.createOptionsDialog(requireActivity(), options) { index: Int ->
            onSurpriseItemSelected(index)
        }
        dialog.show()
    }

    /**
     * Searches the items for a matching id and stops at the first match. A null id or no match
     * sets the summary to null.
     */
    private fun updateSummaryFor(id: String?) {
        var item: RadioItem? = null
        for (child in viewModel.geoBindingViewModel.items) {
            if (child.id == id) {
                item = child
                break
            }
        }
        bindingProperty.setSummary(item?.title)
    }

    private fun onDialogConfirmed(dialog: DialogInterface, index: Int) {
        viewModel.requestEdit()
    }

    private fun onCancelClicked(dialog: DialogInterface, index: Int) {
        // do nothing
    }

    /**
     * Returns without showing anything when the item, its info, its manifest or the surprise menu
     * is missing. The menu rows follow the children's order, so the clicked index maps straight
     * back into the same list.
     */
    private fun showSurpriseMenu() {
        val menuItems = ArrayList<MenuItemData>()
        val landscapeItem = viewModel.landscapeItemState.value ?: return
        val menu = landscapeItem.info?.manifest?.surpriseMenuUi ?: return

        val children = menu.children
        for (item in children) {
            val coreMenuItem = MenuItemData(item.id, null, Strings.get(item.label))
            coreMenuItem.emoji = item.emoji
            menuItems.add(coreMenuItem)
        }

        val activity = requireActivity()
        MenuDialogs.createMenuDialog(activity, MenuItemsAdapter(activity, menuItems)) { index: Int ->
            onSurpriseMenuItemClicked(children, index)
        }.show()
    }

    private fun onSurpriseMenuItemClicked(surpriseMenuUiItems: List<LandscapeSurpriseMenuItem>, index: Int) {
        val id = surpriseMenuUiItems[index].id
        viewModel.openSurprise(id)
    }

    /**
     * Returns if no header is bound. Each bind installs this header's toolbar as the activity's
     * action bar, with back navigation. In the portrait layout it also colours the toolbar and
     * tints its children.
     */
    private fun setupToolbar() {
        val headerView = this.headerView ?: return
        val activity = requireActivity() as AppCompatActivity
        toolbar = headerView.findViewById(R.id.toolbar)
        activity.setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener(BackNavigationClickListener(activity))
        val isPortrait = isPortrait()
        if (isPortrait) {
            val color = ContextCompat.getColor(activity, R.color.card_toolbar_background)
            toolbar.setBackgroundColor(color)
            tintToolbarChildren()
        }
        // The original colour is saved once, before it is first overwritten, so that
        // onHiddenChanged can restore it.
        if (isPortrait) {
            if (!statusBarColorSaved) {
                savedStatusBarColor = activity.window.statusBarColor
                statusBarColorSaved = true
            }
            activity.window.statusBarColor = blackColor
        }
        val actionBar = activity.supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
    }

    private fun onSurpriseItemSelected(index: Int) {
        viewModel.onSecondaryAction(index)
    }

    /**
     * Throws on a null item. With a bound header, the portrait layout passes the item to the cover
     * view model, while the sideways layout reloads the thumbnail. The switches are rebuilt either
     * way; without a header they return early.
     */
    private fun onLandscapeLoaded(landscapeItem: LandscapeViewItem?) {
        checkNotNull(landscapeItem)
        if (headerView != null) {
            if (isPortrait()) {
                coverViewModel.onItemUpdated(landscapeItem)
            } else {
                setupCoverImage()
            }
        }
        populateSettingsSwitches(landscapeItem)
    }

    /**
     * After a real rotation outside the dialog activity, headerView is cleared. The refresh then
     * rebinds the header, and onHeaderViewBound picks the cover fragment or the thumbnail for the
     * new orientation.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val orientationChanged = lastOrientation != newConfig.orientation
        Logger.info(
            "LandscapeOrganizer::CalreNoFragment",
            "onConfigurationChanged: isPortrait=" + isPortrait() + ", orientationChanged=" +
                    "$orientationChanged"
        )
        val isDialog = requireActivity() is CalreNoDialogActivity
        if (orientationChanged && !isDialog) {
            headerView = null
        }
        lastOrientation = newConfig.orientation
        headerAdapter.refresh()
    }

    private fun onShowDialogRequested(it: DialogState) {
        showMessageDialog(it)
    }

    /**
     * The Yes button calls requestEdit on the view model. No does nothing beyond closing the
     * dialog.
     */
    private fun showMessageDialog(it: DialogState) {
        val builder = AlertDialog.Builder(activity)
        builder.setMessage(it.message)
        builder.setPositiveButton(Strings.get("Yes")) { d, index -> onDialogConfirmed(d, index) }
        builder.setNegativeButton(Strings.get("No")) { di, index -> onCancelClicked(di, index) }
        builder.create().show()
    }

    /**
     * The reply prompt is built before scrolling. The input opens only after the comment has been
     * brought into view.
     */
    private fun onReplyRequested(position: Int, item: CommentItem) {
        val recipient = Strings.format("Reply to {0}", item.commenter.name)
        scrollToCommentThen(position) { onReplyScrolled(item, recipient, position) }
    }

    /**
     * The layout hook is registered before the input is shown. When the input changes the layout,
     * the comment is placed again above it.
     */
    private fun onReplyScrolled(item: CommentItem, recipient: String, position: Int) {
        ViewUtil.doOnGlobalLayout(recyclerView) { onReplyLayout(position) }
        replyFragment.showInput(item, recipient)
    }

    private fun onReplyLayout(position: Int) {
        val view = recyclerView
        val height = recyclerView.height
        Logger.info("LandscapeOrganizer::CalreNoFragment", "onGlobalLayout: $view $height")
        scrollItemToBottom(position)
    }

    /**
     * Applies only to the sideways phone layout. The button takes 60% of the width left beside the
     * thumbnail. For example, (2000 − 600) × 0.6 = 840 px.
     */
    private fun adjustButtonWidth(button: View) {
        if (isPortrait()) return
        val decorWidth = requireActivity().window.decorView.width
        val buttonWidth = (decorWidth - maxWidth)
        val params = button.layoutParams
        params.width = (buttonWidth * .6F).toInt()
        button.layoutParams = params
    }

    /**
     * Needs the toolbar that setupToolbar assigns. It is also called after the options menu is
     * rebuilt, so newly added action views get the background too.
     */
    private fun tintToolbarChildren() {
        val a = requireActivity()
        for (i in 0 until toolbar.childCount) {
            val child = toolbar.getChildAt(i)
            child.setBackgroundColor(ContextCompat.getColor(a, R.color.toolbar_child_background))
        }
    }

    /**
     * Clears the pending flag and points the controller's callbacks at this fragment before
     * sharing. It returns, after that reset, if no item is loaded.
     */
    private fun startShare() {
        Logger.info("LandscapeOrganizer::CalreNoFragment", "startShare")
        sharePending = false
        myDalteDexShareController.onError = { message: String? -> showErrorToast(message) }
        myDalteDexShareController.onProgress = { visible: Boolean -> ViewUtil.setVisible(progressView, visible) }
        myDalteDexShareController.onShareIntent = { intent: Intent -> startActivityForShare(intent) }
        val landscapeItem = viewModel.landscapeItemState.value ?: return
        myDalteDexShareController.share(landscapeItem)
    }

    /**
     * With no message given, the localized generic error text is shown.
     */
    private fun showErrorToast(toastString: String? = null) {
        val message = toastString ?: Strings.get("Error")
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * The dialog field is cleared before show is set to false. setGeoDialogVisible then finds no
     * dialog and returns, instead of dismissing it a second time.
     */
    private fun onGeoDialogDismissed(dialog: DialogInterface) {
        landscapeDialog = null
        viewModel.geoBindingViewModel.show.value = false
    }

    private fun onNameEntered(value: String) {
        commentsViewModel.setName(value)
    }

    private fun onNameDialogCancelled() {
        commentsViewModel.onNameDialogCancel()
    }

    /**
     * Cancel and confirm are both forwarded to the comments view model. The current name is shown
     * as the starting text.
     */
    private fun showNameDialog(text: String) {
        TextInputDialog(requireActivity()).apply {
            onCancel = { onNameDialogCancelled() }
            onResult = { value: String -> onNameEntered(value) }
            val title = Strings.get("Enter your name")
            val hint = Strings.get("Name")
            create(title, hint, text, 16).show()
        }
    }

    /**
     * When the license manager allows unlocking for people, the warning dialog is shown instead of
     * the subscription flow.
     */
    private fun showUnlockScreen() {
        if (YoModel.licenseManager.canUnlockForPeople) {
            showSubscriptionWarning()
            return
        }
        Logger.info("LandscapeOrganizer::CalreNoFragment", "showUnlockScreen")
        if (DeviceInfo.isTv()) {
            UnlockScreens.startSubscriptionFlow(requireActivity(), 1, -1)
        } else {
            UnlockScreens.startSubscriptionFlow(requireActivity(), 1, -1)
        }
    }

    /**
     * A null uri leaves the intent without data. The params map becomes the options bundle.
     */
    private fun onActivityFinishRequested(data: FinishResult) {
        val code = data.code
        val bundle = BundleWriter.fromMap(data.params.toMap())
        val url = data.uri
        finishWithResult(code, bundle, if (url != null) Uri.parse(url) else null)
    }

    /**
     * The placeholders are dropped as soon as any comment list arrives. The login button is shown
     * only when sign-in is enabled and the user is logged out.
     */
    private fun onCommentsListChanged(it: List<*>?) {
        if (AppFlags.signInEnabled) {
            if (!commentsViewModel.isLoggedIn.value) {
                ViewUtil.setShown(loginButton, true)
            }
        }
        placeholderAdapter.setItemCount(0)
    }

    private fun onCoverTextClicked(view: View) {
        coverViewModel.invokePhotoAction()
    }

    /**
     * The text view is hidden for null or empty text, and shown otherwise. Tapping it asks the
     * cover view model to run its photo action.
     */
    private fun updateCoverText(text: String?) {
        coverTextView?.let { ViewUtil.setVisible(it, !(text == null || text.length == 0)) }
        coverTextView?.text = text
        coverTextView?.setOnClickListener { view -> onCoverTextClicked(view) }
    }

    private fun onToastRequested(it: ToastMessage) {
        Toast.makeText(requireActivity(), it.text, if (it.isLong) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show()
    }

    private fun onShareIntentRequested(it: ActivityResultEvent) {
        startShareActivity(it)
    }

    /**
     * The container is shown if either the placeholder or the secondary overlay is visible, and
     * hidden when neither is. It returns if no header is bound.
     */
    private fun updateContainerVisibility() {
        val container = commentsContainer ?: return
        val visible = (placeholderView?.visibility == View.VISIBLE) ||
                (secondaryOverlay?.visibility == View.VISIBLE)
        container.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * Two shortcuts report a result of 1 without playing anything. Otherwise the controller is
     * kept in a field so that onPause, onResume and onDestroyView can reach it. On finish it
     * disposes itself, clears the field and passes the result on.
     */
    private fun showAdOrShare() {
        val activity = requireActivity()
        if (AppFlags.skipRewardedVideo) {
            viewModel.onRewardedVideoFinish(RewardedVideoResult(1))
            return
        }
        if (!YoModel.ad.canRequestAds) {
            viewModel.onRewardedVideoFinish(RewardedVideoResult(1))
            return
        }
        val videoController = RewardedVideoController(activity)
        videoController.viewModel.onFinish.addListener(createListener { result: RewardedVideoResult ->
            videoController.dispose()
            rewardedVideoController = null
            viewModel.onRewardedVideoFinish(result)
        })
        videoController.start()
        this.rewardedVideoController = videoController
    }

    // Closes an open reply panel when the list is touched.
    private fun handleRecyclerTouch(motionEvent: MotionEvent): Boolean {
        // Consumes the touch that closes the reply panel. Any other touch returns false and falls
        // through to normal list handling.
        if (motionEvent.action == MotionEvent.ACTION_UP && replyFragment.isOverlayVisible) {
            replyFragment.hideInput()
            return true
        }
        return false
    }

    /**
     * Receives the main view model's progress flag. onProgressChanged does the same for the
     * comments view model.
     */
    private fun loadingStateObserver(onIsLoadingChange: Boolean) {
        if (onIsLoadingChange) {
            showPleaseWait()
        } else {
            hideProgress()
        }
    }

    private fun onProgressChanged(value: Boolean?) {
        // A null progress value throws here.
        val isProgress = checkNotNull(value)
        if (isProgress) {
            showPleaseWait()
        } else {
            hideProgress()
        }
    }

    private fun hideProgress() {
        ViewUtil.setVisible(progressView, false)
    }

    /**
     * Only RESULT_OK results are read. A successful result for request code 4 without data fails
     * at checkNotNull.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode != Activity.RESULT_OK) return
        if (requestCode == 4) {
            val result = IntentHelper.readResult(checkNotNull(data))
            viewModel.onValdeRoResult(result)
        }
        // Reached only for successful results, so cancelled results never get to super.
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * The view model callbacks are set here, before any view exists. The sign-in view model comes
     * from the activity, so other fragments of the same activity share it. The other three view
     * models belong to this fragment.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lastOrientation = resources.configuration.orientation
        viewModel = ViewModelProviders.of(this).get(CalreNoViewModel::class.java)
        viewModel.deleteRequest.add { it: DialogState -> onShowDialogRequested(it) }
        viewModel.onProgressViewVisibilityChanged = { value: Boolean -> loadingStateObserver(value) }
        viewModel.onFinish = { it: FinishResult -> onActivityFinishRequested(it) }
        viewModel.onShowToast = { it: ToastMessage -> onToastRequested(it) }
        viewModel.confirmDialog.add { it: DialogState -> showLandscapeItemDialog(it) }
        viewModel.onUnlockRequested = { showUnlockScreen() }
        val fragmentActivity = requireActivity()
        commentsViewModel = ViewModelProviders.of(this).get(CommentsViewModel::class.java)
        coverViewModel = ViewModelProviders.of(this).get(DalteDexViewModel::class.java)
        coverViewModel.hasPhotoAuthor.add { value: CharSequence? -> updateCoverText(value?.toString()) }
        coverViewModel.hasNightView.add { value: Boolean -> updateMainViewVisibility(value) }
        coverViewModel.hasWater.add { value: Boolean -> updateSecondaryViewVisibility(value) }
        signInViewModel = ViewModelProviders.of(fragmentActivity).get(SignInViewModel::class.java)
        setOptionsMenuEnabled(true)
        viewModel.onEditLandscape = { request: ActivityResultEvent -> onShareIntentRequested(request) }
    }

    /**
     * Reuses a reply fragment restored by the fragment manager, or adds a new one with commitNow
     * so bind can use it at once. In debug builds, an orientation that is neither portrait nor
     * landscape is reported. The layout manager is set before createViewAdapter installs the
     * adapters.
     */
    override fun createView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val layout = R.layout.fragment_landscape_card
        Logger.info("LandscapeOrganizer::CalreNoFragment", "doCreateView: isPortrait=" + isPortrait())
        val orientation = resources.configuration.orientation
        val isUnexpectedOrientation = orientation != Configuration.ORIENTATION_PORTRAIT &&
                orientation != Configuration.ORIENTATION_LANDSCAPE
        if (AppFlags.debug && isUnexpectedOrientation) {
            ErrorReporter.report(IllegalStateException("Unexpected orientation value $orientation"))
        }
        val root = inflater.inflate(layout, container, false) as ViewGroup
        this.rootView = root
        val activity = requireActivity() as AppCompatActivity
        val restoredReply = childFragmentManager.findFragmentByTag("ReplyFragment") as ReplyFragment?
        val replyFragment = restoredReply ?: ReplyFragment()
        val dialogRoot = rootView.findViewById<ViewGroup>(R.id.reply_layout)
        if (restoredReply == null) {
            childFragmentManager.beginTransaction().add(replyFragment, "ReplyFragment").commitNow()
        }
        replyFragment.bind(dialogRoot)

        this.myDalteDexShareController = LandscapeCoverShareController(activity)
        recyclerView.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        recyclerView.addItemDecoration(CardItemDecoration(activity))
        // Every touch on the list passes through handleRecyclerTouch before normal handling.
        recyclerView.setOnTouchListener { _, motionEvent -> handleRecyclerTouch(motionEvent) }
        createViewAdapter()
        return rootView
    }

    /**
     * Connects the item observer and the header-related callbacks, then hands the fragment
     * arguments to the view model as a map.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel.landscapeItemState.add(landscapeLoadedObserver)
        viewModel.onVideoSectionUpdated = { visible: Boolean -> onLoginPanelChanged(visible) }
        viewModel.onUnlockButtonUpdated = { value: ButtonState -> onSignInButtonChanged(value) }
        viewModel.onOpenButtonUpdated = { value: ButtonState -> onLogoutButtonChanged(value) }
        viewModel.onManifestLoaded = { value: Boolean -> onCoverManifestChanged(value) }
        val bundle = requireArguments()
        val extra = BundleReader.toMap(bundle)
        viewModel.onViewCreated(Params(extra))
        viewModel.geoBindingViewModel.show.add(::setGeoDialogVisible)
        viewModel.geoBindingViewModel.selectedId.add(::updateSummaryFor)
        // Child fragments are added only on a fresh start with a loaded item. After a restore, the
        // fragment manager brings back the ones it already had, under the same tags.
        val landscapeItem = viewModel.landscapeItemState.value ?: return
        if (savedInstanceState != null) return
        val serverInfoFragment = ServerInfoFragment.newInstance(landscapeItem)
        childFragmentManager.beginTransaction().add(serverInfoFragment, "ServerInfoFragment").commit()
        val commentsFragment = CommentsFragment.newInstance(landscapeItem.shortId, commentHex)
        childFragmentManager.beginTransaction().add(commentsFragment, "CommentsFragment").commit()
        commentsFragment.setOnResultCallback { status: LoadState -> onCommentLoadingStatus(status) }
        commentsFragment.setOnErrorCallback { text: String? -> onCommentFooterText(text) }
        val editFragment = CommentEditFragment()
        childFragmentManager.beginTransaction().add(editFragment, "CommentEditFragment").commit()
    }

    /**
     * Forwards pause and resume to a rewarded video that may be playing, if one was started.
     */
    override fun onPause() {
        super.onPause()
        rewardedVideoController?.viewModel?.pause()
    }

    override fun onResume() {
        super.onResume()
        rewardedVideoController?.viewModel?.resume()
    }

    /**
     * The view model's resume step is tied to onStart, not to onResume.
     */
    override fun onStart() {
        super.onStart()
        viewModel.onResume()
    }

    /**
     * Releases the dialog, the share controller, the thumbnail loader and the video controller. It
     * removes the comment observers only if a header was bound, because they are added only then.
     * headerView is cleared before super.
     */
    override fun onDestroyView() {
        confirmDialog?.dismiss()
        confirmDialog = null
        myDalteDexShareController.dispose()
        landscapePreview?.dispose()
        landscapePreview = null
        if (AppFlags.signInEnabled) {
            signInViewModel.dispose()
        }
        if (headerView != null) {
            commentsViewModel.isProgress.remove(progressObserver)
            commentsViewModel.comments.remove(commentsListObserver)
        }

        rewardedVideoController?.dispose()
        rewardedVideoController = null

        viewModel.geoBindingViewModel.show.remove(::setGeoDialogVisible)
        viewModel.geoBindingViewModel.selectedId.remove(::updateSummaryFor)
        viewModel.landscapeItemState.remove(landscapeLoadedObserver)
        viewModel.cancelLoad()
        headerView = null
        super.onDestroyView()
    }

    /**
     * Shows no menu on TV. Enabled actions appear as white icons that are always shown; disabled
     * ones go to the overflow with the tint colour. Every item has the same order value, so they
     * appear in the order they were added.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        val isTv = DeviceInfo.isTv()
        if (isTv) return
        menu.clear()
        val cardMenu = viewModel.switchState.value as ActionModeState
        val context = requireActivity()
        for (group in cardMenu.actions.actions.filter { it.isEnabled }) {
            val item = menu.add(0, group.id, 1, group.title)
            item.icon = DrawableUtil.getTintedDrawable(context, CardMenuHelper.getMenuIconId(group.id), Color.WHITE)
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        }
        for (group in cardMenu.actions.actions.filter { !it.isEnabled }) {
            val item = menu.add(0, group.id, 1, group.title)
            item.icon = DrawableUtil.getTintedDrawable(context, CardMenuHelper.getMenuIconId(group.id),
                ContextCompat.getColor(requireContext(), R.color.menu_icon_tint))
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        }
        MenuUtil.prepareMenu(menu)
        tintToolbarChildren()
    }

    /**
     * The six listed ids go straight to the view model. Id 2 opens the surprise menu and id 16
     * starts a share. Any other id goes to super.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            1, 4096, 65536, 1048576, 16777216, 268435456 -> {
                viewModel.onMenuAction(item.itemId)
                return true
            }
            2 -> {
                showSurpriseMenu()
                return true
            }
            16 -> {
                onShareClick()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    /**
     * When hidden, the status bar colour saved by setupToolbar is restored. The orientation is set
     * to -1, the platform's unspecified value. When shown again in the portrait layout, the bar
     * turns black.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        val activity = requireActivity()
        val isPortrait = isPortrait()
        if (hidden) {
            activity.window.statusBarColor = savedStatusBarColor
            activity.requestedOrientation = -1
        } else if (isPortrait) {
            activity.window.statusBarColor = blackColor
        }
    }

    /**
     * A pending share either starts or fails with a toast, depending on the result. Otherwise the
     * menu is refreshed and the info goes to the cover view model, unless the item or its info is
     * missing.
     */
    private fun onManifestLoaded(ok: Boolean) {
        fun onX(ok: Boolean) {
            Logger.info("LandscapeOrganizer::CalreNoFragment", "onManifestLoaded: resuming a pending share ...")
            sharePending = false
            if (ok) {
                startShare()
            } else {
                showErrorToast()
            }
        }

        if (sharePending) {
            onX(ok)
            return
        }
        val item = viewModel.landscapeItemState.value ?: return
        refreshOptionsMenu()
        coverViewModel.onInfoLoaded(item.info ?: return)
    }

    /**
     * Throws on null. It does nothing when the dialog's presence already matches the request, so
     * repeated values are harmless. The dialog closes itself on selection, and its dismissal
     * resets the show flag.
     */
    private fun setGeoDialogVisible(visible: Boolean?) {
        val isVisible = checkNotNull(visible)
        val dialog = landscapeDialog
        if ((dialog != null) == isVisible) return
        if (isVisible) {
            val presentation = viewModel.geoBindingViewModel
            val model = RadioChoiceDialog(presentation, requireActivity())
            model.closeOnSelect = true
            val newDialog = model.createDialog()
            newDialog.setOnDismissListener { d -> onGeoDialogDismissed(d) }
            newDialog.show()
            landscapeDialog = newDialog
        } else {
            dialog?.dismiss()
        }
    }

    /**
     * Back is consumed while the view model reports pending changes.
     */
    override fun handleBack(): Boolean {
        if (viewModel.checkPendingChanges()) return true
        return super.handleBack()
    }

    /**
     * Clears every listener on the two cover signals. The logged-in observer is removed only if
     * onCreate got far enough to create the comments view model.
     */
    override fun onDestroy() {
        coverViewModel.isLoading.removeAll()
        coverViewModel.isLoaded.removeAll()
        if (::commentsViewModel.isInitialized) {
            commentsViewModel.isLoggedIn.remove(loggedInObserver)
        }
        super.onDestroy()
    }

    /**
     * Hides the progress view. Only a task that produced an intent starts an activity.
     */
    private fun onShareTaskFinished(task: LandscapeShareTask, it: TaskEvent) {
        ViewUtil.setVisible(progressView, false)
        val intent = task.resultIntent ?: return
        startActivityForResult(intent, 11)
    }

    private fun onShareClick() {
        Logger.info("LandscapeOrganizer::CalreNoFragment", "onShareClick")
        // A share that is still pending ends this request here, so a second share request cannot
        // start alongside the first.
        if (sharePending) return
        // Throws if no item has been loaded.
        val landscapeItem = checkNotNull(viewModel.landscapeItemState.value)
        // Content-url and local landscapes are shared directly, others need the cover and the manifest first
        val canShareDirect =
            LandscapeInfo.isContentUrl(landscapeItem.landscapeId) || LandscapeInfo.isLocal(landscapeItem.landscapeId)
        if (canShareDirect) {
            ViewUtil.setVisible(progressView, true)
            val task = LandscapeShareHelper.createShareTask(landscapeInfo)
            task.onFinishSignal.addOnce { event: TaskEvent ->
                onShareTaskFinished(
                    task,
                    event
                )
            }
            task.start()
            return
        }
        val isCoverLoading = coverViewModel.isLoading.value
        val isCoverLoaded = coverViewModel.isLoaded.value
        Logger.info(
            "LandscapeOrganizer::CalreNoFragment",
            "onShareClick: isLoading=" + isCoverLoading + " isLoaded=" + isCoverLoaded
        )
        // There are three ways to wait. If the cover is still loading, coverLoadedObserver will
        // resume the share. If it is not loaded, the load starts here. If it is loaded but has no
        // manifest, the manifest load is resumed by onManifestLoaded. A phone turned sideways
        // shows the thumbnail and has no cover fragment to load the cover, so only the manifest
        // is waited for there.
        if (!coverViewModel.isLoading.value) {
            if (!coverViewModel.isLoaded.value && isPortrait()) {
                sharePending = true
                coverViewModel.loadItemCover()
            } else {
                val info = checkNotNull(landscapeItem.info)
                if (!info.hasManifest) {
                    sharePending = true
                    startSharePending()
                }
            }
        } else {
            sharePending = true
        }
        // If nothing was left waiting, the share runs now. Otherwise the progress view stays up
        // until a cover or manifest callback resumes the share.
        val isSharePending = sharePending
        if (!isSharePending) {
            startShare()
            return
        }
        ViewUtil.setVisible(progressView, true)
    }

    companion object
}
