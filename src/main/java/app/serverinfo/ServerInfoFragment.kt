/*
 * Drives a server-info card view from a view model that is shared with the parent fragment.
 * onCreate obtains the view model, and bindView then stores the root view, subscribes to info and
 * like load statuses and hands the arguments to the view model. Each status switches its section
 * between a loading look and a loaded look, and a loaded status refills the counts from the view
 * model's landscape item. A like toggle travels from the check box listener to sendLike, and
 * onDestroyView drops the callbacks again.
 */
package app.serverinfo

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import bundleutil.BundleReader
import landscape.card.LandscapeServerInfoViewModel
import common.Bundle2
import app.landscape.ui.LandscapeViewItem
import app.resources2.ViewIds
import status.LoadStatus
import core.Log
import core.Platform
import viewutil.TextViewUtil
import app.weather.WeatherPanel

/**
 * Shows the server info of a landscape card: the downloads counter and the likes section.
 *
 * The data comes from the [LandscapeServerInfoViewModel] of the parent fragment; [bindView] receives the root view.
 */
class ServerInfoFragment : Fragment() {
    private val tag = "ServerInfoFragment"

    /**
     * Set in bindView; every view getter below reads it, so they throw until bindView has run.
     */
    private lateinit var rootView: ViewGroup
    /**
     * Assigned in onCreate, so bindView needs onCreate to have run first.
     */
    private lateinit var viewModel: LandscapeServerInfoViewModel

    /**
     * Each getter calls findViewById anew on every read instead of caching the view.
     */
    private val serverInfoSection: View
        get() = rootView.findViewById(ViewIds.server_info_section)

    private val downloadsText: TextView
        get() = serverInfoSection.findViewById<TextView>(ViewIds.downloads_text)

    private val downloadsContainer: View
        get() = serverInfoSection.findViewById(ViewIds.downloads_container)

    private val likeCheckBox: CompoundButton
        get() = rootView.findViewById(ViewIds.like_check_box)

    private val likesText: TextView
        get() = likesSection.findViewById(ViewIds.likes_text)

    private val likesContainer: View
        get() = likesSection.findViewById(ViewIds.likes_container)

    private val likesProgress: View
        get() = likesSection.findViewById(ViewIds.likes_progress)

    private val likesSection: View
        get() = rootView.findViewById(ViewIds.likes_section)


    /**
     * Must be called after onCreate, with a ViewGroup root; any other kind of view makes the cast
     * throw ClassCastException.
     */
    fun bindView(view: View) {
        rootView = view as ViewGroup
        // Callbacks are registered before onViewCreated, so statuses reported during that call
        // already reach the handlers.
        viewModel.onInfoStatus = { state: LoadStatus -> applyServerState(state) }
        viewModel.onLikeStatus = { state: LoadStatus -> applyLikesState(state) }
        // requireArguments throws if no arguments were set; newInstance supplies the "item" entry.
        val args = requireArguments()
        val data = BundleReader.toMap(args)
        viewModel.onViewCreated(Bundle2(data))
        TextViewUtil.setVisible(serverInfoSection, viewModel.isServerSupportedLandscape)
    }

    /**
     * Enables or disables like clicks on the section and the check box together.
     */
    private fun setLikeEnabled(enabled: Boolean) {
        likesSection.setClickable(enabled)
        likeCheckBox.setClickable(enabled)
    }

    /**
     * A loading status only shows the loading look; a finished one also refreshes downloads and
     * likes through updateServerInfoSection.
     */
    private fun applyServerState(state: LoadStatus) {
        if (state.isLoading) {
            showLoadingState()
        } else {
            showLoadedState()
            updateServerInfoSection()
        }
    }

    /**
     * While loading, the progress view replaces the check box and liking is blocked; once loading
     * is done the check box returns and its state and count are refreshed.
     */
    private fun applyLikesState(state: LoadStatus) {
        if (state.isLoading) {
            TextViewUtil.setVisible(likesProgress, true)
            TextViewUtil.setVisible(likeCheckBox, false)
            setLikeEnabled(false)
        } else {
            TextViewUtil.setVisible(likesProgress, false)
            TextViewUtil.setVisible(likeCheckBox, true)
            setLikeEnabled(true)
            updateLikesSection()
        }
    }

    private fun onLikeChanged(isChecked: Boolean) {
        Log.debug(tag, "onLikeChanged: liked=" + isChecked)
        viewModel.sendLike(isChecked)
    }

    /**
     * true shows downloadsContainer and hides downloadsText, and false does the reverse, so the
     * two are never shown together.
     */
    private fun setDownloadsVisible(isVisible: Boolean) {
        TextViewUtil.setVisible(downloadsContainer, isVisible)
        TextViewUtil.setVisible(downloadsText, !isVisible)
    }

    /**
     * Passing false to both helpers shows likesText and downloadsText and hides both containers.
     */
    private fun showLoadedState() {
        setSectionsVisible(false)
        setDownloadsVisible(false)
        setLikeEnabled(true)
    }

    /**
     * The reverse of showLoadedState: both containers are shown, both texts hidden, and liking is
     * blocked.
     */
    private fun showLoadingState() {
        setSectionsVisible(true)
        setDownloadsVisible(true)
        setLikeEnabled(false)
    }

    /**
     * Follows the same inverted pattern as setDownloadsVisible: true shows likesContainer and
     * hides likesText.
     */
    private fun setSectionsVisible(isVisible: Boolean) {
        TextViewUtil.setVisible(likesText, !isVisible)
        TextViewUtil.setVisible(likesContainer, isVisible)
    }

    private fun updateLikesSection() {
        // Throws when the fragment is not attached to an activity.
        requireActivity()
        // A missing info throws IllegalStateException with this message.
        val info = viewModel.landscapeItem.info ?: error("Required value was null.")

        // The listener is detached while the stored like is applied, so setChecked does not call
        // sendLike; it is attached again right after.
        likeCheckBox.setOnCheckedChangeListener(null)
        likeCheckBox.setChecked(info.isLiked)
        likeCheckBox.setOnCheckedChangeListener { _, isChecked -> onLikeCheckedChanged(isChecked) }
        // A click anywhere on the section toggles the check box, which fires the listener and
        // sends the like.
        likesSection.setOnClickListener { onLikeClicked(it) }

        val serverInfo = info.serverInfo
        // Without server info the count reads "?"; otherwise Platform.formatCount formats
        // likesCount.
        val likesCount = if (serverInfo != null) Platform.formatCount(serverInfo.likesCount) else "?"
        likesText.setText(likesCount)

        Log.debug(tag, "updateLikesSection: liked=" + info.isLiked + ", count=" + likesCount)
    }

    private fun onLikeCheckedChanged(isChecked: Boolean) {
        onLikeChanged(isChecked)
    }

    private fun onLikeClicked(v: View) {
        likeCheckBox.setChecked(!likeCheckBox.isChecked)
    }

    private fun updateServerInfoSection() {
        // Likes are refreshed first, so a loaded info status updates both sections.
        updateLikesSection()

        val info = viewModel.landscapeItem.info ?: error("Required value was null.")

        val serverInfo = info.serverInfo
        val section = serverInfoSection
        // Section visibility is reapplied from isServerSupportedLandscape on every update, as
        // bindView does once.
        TextViewUtil.setVisible(section, viewModel.isServerSupportedLandscape)

        // Uses the same "?" fallback as the likes; the text goes to the same downloads_text view
        // that downloadsText looks up.
        val downloadsCount = if (serverInfo != null) Platform.formatCount(serverInfo.downloadsCount) else "?"
        (section.findViewById<TextView>(ViewIds.downloads_text)).text = downloadsCount

        Log.debug(tag, "updateServerInfoSection: downloads=" + downloadsCount)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The provider is keyed on the parent fragment, so this fragment shares the parent's
        // LandscapeServerInfoViewModel instance.
        val provider = ViewModelProvider(requireParentFragment())
        viewModel = provider.get(LandscapeServerInfoViewModel::class.java)
    }

    override fun onDestroyView() {
        // Clears the callbacks so the view model no longer calls into this fragment's views after
        // they are destroyed.
        viewModel.onInfoStatus = null
        viewModel.onLikeStatus = null
        super.onDestroyView()
    }

    override fun onDestroy() {
        // Disposes the view model obtained from the parent's provider in onCreate.
        viewModel.dispose()
        super.onDestroy()
    }

    companion object {
        /**
         * Creates a fragment for [item]; the serialized item is passed in the arguments under "item".
         */
        fun newInstance(item: LandscapeViewItem): ServerInfoFragment {
            val fragment = ServerInfoFragment()
            val args = Bundle()
            // The item is stored as its JSON string under "item"; bindView later reads all
            // arguments into a map for the view model.
            args.putString("item", item.toJsonString())
            fragment.setArguments(args)
            return fragment
        }
    }
}
