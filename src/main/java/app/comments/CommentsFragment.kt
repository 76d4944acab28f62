/*
 * Hosts a threaded comment list in a RecyclerView and connects a CommentsViewModel to the tree of
 * CommentsAdapterItem entries and CommentNode groups inside a CommentsAdapter. The host must call
 * initialize() first: it stores the list and adapter, subscribes observers and view-model
 * callbacks, and then starts the view model with this fragment's arguments. View-model callbacks
 * then insert, regroup, detach and restore tree entries, while item taps go through itemListener
 * to the view model or to the popup menu. Menu choices lead to confirmation dialogs, an email
 * chooser, or an undoable delete shown in a Snackbar, and onDestroy removes the observers that
 * initialize() added.
 */
package app.comments

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.view.menu.MenuPopupHelper
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.Snackbar
import app.comments2.CommentItem
import app.comments2.CommentsViewModel
import app.resources2.DimenIds
import app.resources2.DrawableIds
import app.resources2.StyleIds
import app.comments.CommentItemListener
import items.CommentsAdapterItem
import bundleutil.BundleReader
import i18n.Localizer
import app.log.Logger
import common.Bundle2
import state.LoadState
import state.MenuEntry
import app.state.StateResult
import tree.TreeEntry
import uikit.BoolIds
import uikit.IconIds

class CommentsFragment : Fragment() {

    /**
     * Host callbacks for error messages and load states; while null, the forwarded values are
     * dropped.
     */
    private var onErrorCallback: ((String?) -> Unit)? = null
    private var onResultCallback: ((LoadState) -> Unit)? = null

    /**
     * These three are set only by initialize(), so any callback reaching them earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var parentListView: RecyclerView
    private lateinit var commentsAdapter: CommentsAdapter
    private lateinit var viewModel: CommentsViewModel

    /**
     * One flag shared by every delete Snackbar: it is reset when a Snackbar is shown and set by
     * Undo, so the dismiss handler can skip the server delete.
     */
    private var undone = false

    /**
     * The observers are kept in fields so the same instances registered with observeForever can be
     * passed to removeObserver in onDestroy.
     */
    private val resultObserver: (LoadState?) -> Unit = { onResultForwarded(it) }
    /**
     * checkNotNull makes a null comments or sending value throw IllegalStateException instead of
     * reaching the handlers.
     */
    private val commentsObserver: (List<CommentItem>?) -> Unit = { onCommentsLoaded(checkNotNull(it)) }
    private val editEnabledObserver: (Boolean?) -> Unit = { onEditEnabledChanged(checkNotNull(it)) }

    private val refreshObserver: (Boolean?) -> Unit = { onCommentsChanged(it) }

    /**
     * Routes row events from the adapter: menu and reply taps go to the view model, and "show
     * more" marks the row as loading before asking the view model for replies.
     */
    private val itemListener = object : CommentItemListener {
        override fun onShowMenu(view: View, pos: Int, item: CommentItem) {
            Logger.debug(TAG, "onShowMenu: pos=$pos, item=$item")
            showCommentMenu(view, pos, item)
        }

        override fun onVoteClicked(pos: Int, item: CommentsAdapterItem) {
            viewModel.onCommentShown(item.comment)
        }

        override fun onReply(pos: Int, item: CommentItem) {
            Logger.debug(TAG, "onReply: pos=$pos, item=$item")
            viewModel.replyToComment(pos)
        }

        override fun onShowMore(pos: Int, item: CommentsAdapterItem) {
            Logger.debug(TAG, "onShowMore: pos=$pos, item=${item.comment}")
            // The loading flag is set and the row redrawn before the request, so the row shows its
            // loading state while replies are fetched.
            item.isLoadingMore = true
            commentsAdapter.notifyItemChanged(pos)
            viewModel.loadReplies(item.comment) { state: StateResult<*> ->
                onLoadMoreResult(item, pos, state)
            }
        }

        // Status 1 keeps the row in its loading state and leaves the tree as it is; any other
        // status clears the flag and regroups the entry.
        private fun onLoadMoreResult(item: CommentsAdapterItem, pos: Int, result: StateResult<*>) {
            Logger.debug(TAG, "onLoadMore: $result")
            val status = result.status
            if (status == 1) {
                item.isLoadingMore = true
                commentsAdapter.notifyItemChanged(pos)
                return
            }
            item.isLoadingMore = false
            commentsAdapter.notifyItemChanged(pos)
            // The item that requested the replies is used, because the list may have changed
            // while the replies were loading.
            val entry = item
            // An entry with no child node is lifted out of its parent and wrapped in a new group;
            // one that already has a child node has that node moved and rebuilt at the same
            // position.
            if (entry.childNode == null)
                replaceWithNewGroup(entry)
            else
                moveChildOutOfGroup(entry)
        }
    }

    /**
     * Removes the entry at an adapter position for a delete that may be undone: a root entry
     * removes its whole adapter group, a nested leaf removes itself from its parent node, and a
     * nested entry with replies removes only its child node, if it has one. The entry is returned
     * so restoreComment can put it back.
     */
    private fun detachCommentAt(pos: Int): CommentsAdapterItem {
        val group = commentsAdapter.getItem(pos) as CommentsAdapterItem
        val parentNode = group.parentNode
        if (parentNode == null) {
            val g = commentsAdapter.getGroupAtAdapterPosition(pos)
            commentsAdapter.removeGroup(g)
        } else {
            val replies = group.comment.children
            if (replies.isEmpty()) {
                parentNode.remove(group)
            } else {
                val childNode = group.childNode
                childNode?.let { parentNode.remove(it) }
            }
        }
        return group
    }

    /**
     * Returns null when no fragment has the tag; a fragment of another type under that tag makes
     * the cast throw ClassCastException.
     */
    private fun findCommentEditFragment(): CommentsFragment2? {
        val tag = "CommentEditFragment"
        val fragment = childFragmentManager.findFragmentByTag(tag)
        return fragment as CommentsFragment2?
    }

    /**
     * A comment with no parentId becomes a new depth-1 root group, appended when pos is at or past
     * rootCount and inserted at pos otherwise. For a reply, the entry above pos is taken as the
     * parent; a reply with children is wrapped in its own CommentNode.
     */
    private fun insertReplyComment(pos: Int, comment: CommentItem?) {
        comment?.let {
            if (it.parentId == null) {
                val group = CommentsAdapterItem(null, it, 1, itemListener)
                val childNode = CommentNode(group)
                group.attachChild(childNode)
                if (pos >= commentsAdapter.rootCount)
                    commentsAdapter.addRoot(childNode) else
                    commentsAdapter.insert(pos, childNode)
                childNode.setInserted(true)
            } else {
                // This read needs pos to be at least 1, because the parent is taken from the row
                // just above the reply.
                val group = commentsAdapter.getItem(pos - 1) as CommentsAdapterItem
                val entry = if (it.children.isEmpty()) CommentsAdapterItem(
                    group.comment, it,
                    group.depth + 1, itemListener, group.childNode
                ) else {
                    val item = CommentsAdapterItem(
                        group.comment, it,
                        group.depth + 1, itemListener, group.childNode
                    )
                    val node = CommentNode(item)
                    item.attachChild(node)
                    node
                }
                val index = group.comment.children.indexOf(it)
                // The reply is placed only when it already appears in the parent comment's
                // children and the parent has a child node; otherwise nothing is inserted.
                if (index == -1) return
                val parent = group.childNode ?: return
                // For example, index 2 with groupCount 5 inserts at 2, while index 5 with
                // groupCount 5 appends.
                if (index >= parent.groupCount)
                    parent.add(entry) else parent.add(index, entry)
                if (entry is CommentNode)
                    entry.setInserted(true)
            }
        }
    }

    /**
     * A pos of -1 puts a new root entry, with no child node, at the top of the list. Otherwise the
     * entry at pos either gets a new nested entry under its CommentNode, or is lifted out of its
     * parent and re-added wrapped in a new CommentNode.
     */
    private fun insertOrAddComment(pos: Int, comment: CommentItem?) {
        comment?.let {
            if (pos == -1) {
                val group = CommentsAdapterItem(null, it, 1, itemListener, null)
                commentsAdapter.insert(0, group)
            } else {
                val group = commentsAdapter.getItem(pos) as CommentsAdapterItem
                // The nested branch is taken when the new comment has more than one child or the
                // entry already has a child node; it only adds when that child node is a
                // CommentNode.
                if (it.children.size > 1 || group.childNode != null) {
                    val parent = group.childNode
                    if (parent is CommentNode) {
                        val entry = CommentsAdapterItem(
                            group.comment, it,
                            group.depth + 1, itemListener, parent
                        )
                        parent.add(entry)
                    }
                } else {
                    // An entry with no parent node stops here and the tree is left unchanged.
                    val parentNode = group.parentNode ?: return
                    val index = parentNode.indexOf(group)
                    parentNode.remove(group)
                    val childNode = CommentNode(group)
                    group.attachChild(childNode)
                    // Same index rule as insertIntoGroup: above childCount appends, otherwise the
                    // index used is one less.
                    if (index > parentNode.childCount)
                        parentNode.add(childNode) else
                        parentNode.add(index - 1, childNode)
                    childNode.setInserted(true)
                }
            }
        }
    }

    private fun onCommentInserted(pos: Int, comment: CommentItem) {
        insertOrAddComment(pos, comment)
    }

    private fun onReplyInserted(pos: Int, comment: CommentItem) {
        insertReplyComment(pos, comment)
    }

    private fun replaceWithNewGroup(item: CommentsAdapterItem): CommentNode {
        return extractIntoNewGroup(item)
    }

    private fun onCommentsPopulated(comments: List<CommentItem>) {
        populateComments(comments)
    }

    private fun onSendEmail(subject: String, msg: CharSequence) {
        sendEmail(subject, msg)
    }

    /**
     * An empty adapter is filled from the list; otherwise only an empty list changes anything, by
     * clearing the adapter, and a non-empty list leaves the current rows as they are.
     */
    private fun onCommentsLoaded(comments: List<CommentItem>) {
        if (commentsAdapter.itemCount == 0) populateComments(comments)
        else {
            if (comments.isEmpty()) commentsAdapter.clear()
        }
    }

    fun onLoadingErrorUpdated(msg: String?) {
        val cb = onErrorCallback
        cb?.invoke(msg)
    }

    private fun onResultForwarded(result: LoadState?) {
        if (result == null) return
        val cb = onResultCallback
        cb?.invoke(result)
    }

    /**
     * The editor's enabled state is set to the opposite of the observed value, so true turns the
     * editor off.
     */
    private fun onEditEnabledChanged(enabled: Boolean) {
        val fragment = findCommentEditFragment()
        fragment?.setEditorEnabled(!enabled)
    }

    /**
     * MenuBuilder and MenuPopupHelper are restricted AppCompat classes, which the lint suppression
     * allows; the helper is used so that icons are shown.
     */
    @SuppressLint("RestrictedApi")
    private fun showCommentMenuItems(
        view: View, pos: Int, comment: CommentItem,
        items: List<MenuEntry>
    ) {
        val popup: PopupMenu
        val themedPopup = resources.getBoolean(BoolIds.useThemedPopup)
        // A boolean resource decides whether the popup gets a themed context wrapper or the plain
        // activity context.
        if (themedPopup) {
            val context = ContextThemeWrapper(activity, DimenIds.dimenId01)
            popup = PopupMenu(context, view)
        } else popup = PopupMenu(requireActivity(), view)
        popup.inflate(StyleIds.styleId01)
        val menu = popup.menu
        // The inflated menu is cleared, so only the entries given by the view model appear, each
        // with the icon chosen for its id.
        menu.clear()
        for (item in items) {
            val mi = menu.add(Menu.NONE, item.id, 0, item.title)
            val drawable = getMenuIcon(item)
            mi.setIcon(drawable)
        }
        popup.setOnMenuItemClickListener { item -> onMenuItemSelected(pos, item) }
        // The confirmation and item-click callbacks are set again each time the menu opens, so
        // they capture this row's view and comment.
        viewModel.setOnShadowBanConfirm { p, msg ->
            onShowDeleteDialog(
                p,
                msg
            )
        }
        viewModel.setOnBlockConfirm { p, msg -> onShowReplyDialog(p, msg) }
        viewModel.setOnItemClick { p -> onCommentDeleted(view, comment, p) }
        val helper = MenuPopupHelper(requireActivity(), popup.menu as MenuBuilder, view)
        helper.setForceShowIcon(true)
        helper.show()
    }

    /**
     * Ids 0 to 4 go to reply, item click, report, block confirmation and shadow-ban confirmation;
     * other ids do nothing, and the click is always reported as handled.
     */
    private fun onMenuItemSelected(pos: Int, item: MenuItem?): Boolean {
        val id = item!!.itemId
        when (id) {
            0 -> viewModel.replyToComment(pos)
            1 -> viewModel.notifyItemClick(pos)
            2 -> viewModel.reportComment(pos)
            3 -> viewModel.confirmBlock(pos)
            4 -> viewModel.confirmShadowBan(pos)
        }
        return true
    }

    private fun onShowDeleteDialog(pos: Int, msg: String) {
        showDeleteDialog(pos, msg)
    }

    private fun onShowReplyDialog(pos: Int, msg: String) {
        showReplyDialog(pos, msg)
    }

    /**
     * The entry is taken out of the tree right away, but the view model deletes the comment only
     * when the Snackbar is dismissed without Undo.
     */
    private fun onCommentDeleted(view: View, comment: CommentItem, pos: Int) {
        val group: CommentsAdapterItem = detachCommentAt(pos)
        undone = false
        val snackbar =
            Snackbar.make(view, Localizer.localize("Comment deleted"), Snackbar.LENGTH_SHORT)
        snackbar.setAction(Localizer.localize("Undo")) {
            v -> onUndoDelete(pos, group, v)
        }
        snackbar.addCallback(object : Snackbar.Callback() {
            // Undo also dismisses the Snackbar, so this handler runs after it and needs the undone
            // flag to skip the delete.
            override fun onDismissed(snackbar: Snackbar, event: Int) {
                Logger.debug(TAG, "snackbar: dismissed, pos=$pos, cancelled=$undone")
                if (undone) return
                viewModel.deleteComment(comment)
            }
        })
        snackbar.show()
    }

    private fun onUndoDelete(pos: Int, group: CommentsAdapterItem, v: View) {
        Logger.debug(TAG, "snackbar: undo")
        undone = true
        restoreComment(pos, group)
    }

    /**
     * The refresh is posted to the list view's queue, so notifyDataSetChanged runs after the
     * current work rather than inside the observer call.
     */
    private fun onCommentsChanged(changed: Boolean?) {
        parentListView.post { refreshAdapter() }
    }

    private fun refreshAdapter() {
        commentsAdapter.notifyDataSetChanged()
    }

    /**
     * Ids outside 0 to 4 get no icon.
     */
    private fun getMenuIcon(item: MenuEntry): Drawable? {
        val iconId = when (item.id) {
            0 -> DrawableIds.drawableId07
            1 -> IconIds.iconId01
            2 -> DrawableIds.drawableId08
            3 -> DrawableIds.drawableId02
            4 -> DrawableIds.drawableId06
            else -> return null
        }
        return ContextCompat.getDrawable(requireActivity(), iconId)
    }

    /**
     * Each comment becomes a depth-1 root group appended in list order; the time taken is logged.
     */
    private fun populateComments(comments: List<CommentItem>) {
        val t = System.currentTimeMillis()
        for (comment in comments) {
            val group = CommentsAdapterItem(null, comment, 1, itemListener)
            val root = CommentNode(group)
            group.attachChild(root)
            commentsAdapter.addRoot(root)
            root.setInserted(true)
        }
        Logger.debug(TAG, "populateComments: fininshed in " + (System.currentTimeMillis() - t) + " ms ")
    }

    /**
     * Both parentNode and childNode must be set, or checkNotNull throws; the child node is removed
     * and rebuilt from the entry at its old position.
     */
    private fun moveChildOutOfGroup(item: CommentsAdapterItem) {
        val parentNode = checkNotNull(item.parentNode)
        val childNode = checkNotNull(item.childNode)
        val position = parentNode.positionOf(childNode)
        parentNode.remove(childNode)
        insertIntoGroup(item, parentNode, position)
    }

    /**
     * The entry is removed from its parent and wrapped in a new CommentNode at its old index,
     * using the offset rule in insertIntoGroup.
     */
    private fun extractIntoNewGroup(item: CommentsAdapterItem): CommentNode {
        val parentNode = checkNotNull(item.parentNode)
        val index = parentNode.indexOf(item)
        parentNode.remove(item)
        return insertIntoGroup(item, parentNode, index)
    }

    private fun insertIntoGroup(
        parentItem: CommentsAdapterItem,
        parentNode: CommentNode,
        pos: Int
    ): CommentNode {
        val newChild = CommentNode(parentItem)
        parentItem.attachChild(newChild)
        // For example, pos 3 with childCount 5 adds at index 2, while pos 6 with childCount 5
        // appends.
        if (pos > parentNode.childCount)
            parentNode.add(newChild) else
            parentNode.add(pos - 1, newChild)
        newChild.setInserted(true)
        return newChild
    }

    private fun showCommentMenu(view: View, pos: Int, comment: CommentItem) {
        requestCommentMenu(view, pos, comment)
    }

    private fun onCommentMenuItems(
        view: View, pos: Int, comment: CommentItem,
        items: List<MenuEntry>
    ) {
        showCommentMenuItems(view, pos, comment, items)
    }

    /**
     * The items callback is registered before the request, so the entries the view model returns
     * open a popup anchored on this row's view.
     */
    private fun requestCommentMenu(view: View, pos: Int, comment: CommentItem) {
        val cb: (List<MenuEntry>) -> Unit = { items ->
            onCommentMenuItems(view, pos, comment, items)
        }
        viewModel.setOnShowCommentActionsPopup(cb)
        viewModel.showCommentMenu(pos, comment)
    }

    /**
     * A root entry is wrapped in a new CommentNode and placed at its comment's index in the view
     * model's comments list. It is appended when that index is at or past rootCount. Nothing
     * happens when pos is -1, when the list value is null, or when the comment is no longer in the
     * list.
     */
    private fun restoreComment(pos: Int, group: CommentsAdapterItem) {
        val parentNode = group.parentNode
        if (parentNode == null) {
            if (pos == -1) return
            val comment = group.comment
            val t = CommentNode(group)
            group.attachChild(t)
            val comments = viewModel.comments.value ?: return
            val index = comments.indexOf(comment)
            if (index == -1) return

            if (index >= commentsAdapter.rootCount) {
                commentsAdapter.addRoot(t)
                t.setInserted(true)
                return
            }
            commentsAdapter.insert(index, t)
            t.setInserted(true)
            return
        }
        var t: TreeEntry = group
        // Only an entry that had a child node is wrapped in a new group, so a leaf comes back as a
        // bare entry.
        if (group.childNode != null) {
            val node = CommentNode(group)
            group.attachChild(node)
            t = node
        }
        // The entry goes back at its comment's index among its parent's replies; an index at or
        // beyond the parent's group count appends to the end.
        val index = checkNotNull(group.parentComment).children.indexOf(group.comment)
        if (index >= parentNode.groupCount)
            parentNode.add(t) else parentNode.add(index, t)
        if (t is CommentNode)
            t.setInserted(true)
    }

    /**
     * ACTION_SENDTO with mailto: data keeps the targets to email apps, and the chooser lets the
     * user pick one.
     */
    private fun sendEmail(subject: String, msg: CharSequence?) {
        val emailIntent = Intent(Intent.ACTION_SENDTO)
        emailIntent.type = "message/rfc822"
        emailIntent.data = Uri.parse("mailto:")
        emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf("abuse@comments.example"))
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject)
        emailIntent.putExtra(Intent.EXTRA_TEXT, msg)

        try {
            startActivity(Intent.createChooser(emailIntent, "Send mail..."))
        } catch (ex: ActivityNotFoundException) {
            Toast.makeText(
                activity,
                "There are no email clients installed.", Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Shown for the shadow-ban confirmation: OK makes the view model ban the user at pos, Cancel
     * does nothing, and the dialog cannot be dismissed any other way.
     */
    private fun showDeleteDialog(pos: Int, msg: String?) {
        val builder = AlertDialog.Builder(requireActivity())
        builder.setMessage(msg)
        builder.setPositiveButton("OK") {
            d, id -> onDeleteConfirmed(pos, d, id)
        }
        val msgCancel = Localizer.localize("Cancel")
        builder.setNegativeButton(msgCancel) {
            d, id -> onDeleteCancelled(d, id)
        }
        builder.setCancelable(false)
        val dialog = builder.create()
        dialog.show()
    }

    private fun onDeleteConfirmed(pos: Int, d: DialogInterface, id: Int) {
        viewModel.banUser(pos)
    }

    private fun onDeleteCancelled(d: DialogInterface, id: Int) {}

    /**
     * Shown for the block confirmation: OK makes the view model block the user at pos, Cancel does
     * nothing, and the dialog cannot be dismissed any other way.
     */
    private fun showReplyDialog(pos: Int, msg: String?) {
        val builder = AlertDialog.Builder(requireActivity())
        builder.setMessage(msg)
        builder.setPositiveButton("OK") {
            d, id -> onReplyConfirmed(pos, d, id) }
        val msgCancel = Localizer.localize("Cancel")
        builder.setNegativeButton(msgCancel) {
            d, id -> onReplyCancelled(d, id) }
        builder.setCancelable(false)
        val dialog = builder.create()
        dialog.show()
    }

    private fun onReplyConfirmed(pos: Int, d: DialogInterface?, id: Int) {
        viewModel.blockUser(pos)
    }

    private fun onReplyCancelled(d: DialogInterface?, id: Int) {}

    /**
     * Must run before any other member is used, and only when this fragment is nested in a parent
     * fragment, which scopes the shared view model; requireArguments throws if newInstance was not
     * used to set the arguments.
     */
    fun initialize(listView: RecyclerView, adapter: CommentsAdapter) {
        parentListView = listView
        commentsAdapter = adapter
        viewModel = ViewModelProvider(requireParentFragment()).get(CommentsViewModel::class.java)
        // observeForever is not tied to the fragment's lifecycle, so these observers stay active
        // until onDestroy removes them.
        viewModel.state.observeForever(resultObserver)
        viewModel.errorMessage.observeForever(this::onLoadingErrorUpdated)
        viewModel.sending.observeForever(editEnabledObserver)
        viewModel.setOnCommentsLoaded { comments ->
            onCommentsPopulated(comments)
        }
        viewModel.comments.observeForever(commentsObserver)
        viewModel.setOnCommentAdded { pos, comment -> onCommentInserted(pos, comment) }
        viewModel.setOnReplyStateChanged { pos, comment -> onReplyInserted(pos, comment) }
        // The loggedIn observer is added only when it is not already present, so calling
        // initialize again does not add it twice.
        if (!viewModel.loggedIn.hasObserver(refreshObserver)) viewModel.loggedIn.observeForever(
            refreshObserver
        )
        viewModel.setOnReport { subject, msg -> onSendEmail(subject, msg) }
        val args = requireArguments()
        // The view model starts only after every observer and callback is in place, so no early
        // result is missed.
        viewModel.initialize(Bundle2(BundleReader.read(args)))
    }

    fun setOnErrorCallback(cb: ((String?) -> Unit)?) {
        onErrorCallback = cb
    }

    fun setOnResultCallback(cb: ((LoadState) -> Unit)?) {
        onResultCallback = cb
    }

    override fun onDestroy() {
        // The guard avoids touching the lateinit view model when initialize never ran.
        if (this::viewModel.isInitialized) {
            viewModel.sending.removeObserver(editEnabledObserver)
            viewModel.comments.removeObserver(commentsObserver)
            viewModel.state.removeObserver(resultObserver)
            viewModel.errorMessage.removeObserver(this::onLoadingErrorUpdated)
            viewModel.loggedIn.removeObserver(refreshObserver)
        }
        super.onDestroy()
    }

    companion object Factory {

        private const val TAG = "CommentsFragment"

        /**
         * The short id is always stored under "shortId"; "hex" is added only when it is non-null.
         */
        fun newInstance(shortLandscapeId: String, hex: String?): CommentsFragment {
            val f = CommentsFragment()
            val args = Bundle()
            args.putString("shortId", shortLandscapeId)
            when {
                hex != null -> {
                    args.putString("hex", hex)
                }
            }
            f.arguments = args
            return f
        }
    }
}
