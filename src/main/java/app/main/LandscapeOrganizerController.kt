/*
 * Shows, hides, restores and removes the landscape organizer fragment in MainFragment's
 * landscape_organizer_container, and hands its results to the callback given to
 * openLandscapeOrganizer. openLandscapeOrganizer builds a settings bundle and passes it to
 * showOrganizer, which either updates the attached fragment or adds a new one. The organizer view
 * model then reports results through applyResult and removal requests through
 * removeLandscapeOrganizer. When the organizer opens a categories page, that page's view model
 * events are forwarded into the organizer view model. Back presses, view destruction and view
 * restoration in the host reach the same fragment lookups, with a few fields keeping the pending
 * result, the callback, the restore flag and the live fragment count.
 */
package app.main

import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.ViewModelProvider
import app.host3.Host
import app.landscape.category.ObviTiaViewModel
import app.jalvetix.LandscapeViewModelFactory
import app.landscape.ui.LandscapeOrganizerViewModel
import app.landscape.ui.LandscapeViewItem
import app.services.AnalyticsFacade
import app.services.CrashlyticsFacade
import bundleutil.BundleReader
import bundleutil.BundleWriter
import core.DebugFlags
import core.Log
import common.Bundle2
import obvitia.ObviTiaItemsFragment
import app.log.Logger
import rs.lib.mp.event.EventListener
import app.text.StringUtils
import yo.app.R
import yo.host.ui.landscape.LandscapeOrganizerFragment
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.ui.LandscapeOrganizerResult

class LandscapeOrganizerController(val mainFragment: MainFragment) {
    private var destroyed = false
    /**
     * Set by onViewRestored when a restored organizer was visible and had to be hidden;
     * restoreIfPending shows it again, and hideOrganizerView clears the flag.
     */
    private var restorePending = false
    /**
     * Holds a result that arrived before the host app was ready; applyPendingResult replays it,
     * and an applyResult that gets past the readiness check clears it.
     */
    private var pendingResult: LandscapeOrganizerResult? = null
    /**
     * Replaced only when openLandscapeOrganizer actually shows the organizer; a call made while
     * the organizer is already visible keeps the earlier callback.
     */
    private var resultCallback: ((LandscapeOrganizerResult) -> Unit)? = null
    // number of organizer fragments created and not detached yet
    private var fragmentCounter: Int = 0
    // the categories page whose events are forwarded to the organizer
    private var boundCategoryViewModel: ObviTiaViewModel? = null

    private val hostActivity: Activity
        get() = mainFragment.requireActivity()

    private val hostFragment: MainFragment
        get() = mainFragment

    /**
     * Hide and removal run before the readiness check, so a deferred result that is replayed later
     * repeats them harmlessly: the hide needs a visible fragment and the removal returns early
     * when no fragment is attached.
     */
    private fun applyResult(result: LandscapeOrganizerResult) {
        hideOrganizerView()
        // A modified or invalidated result discards the fragment, so the next showOrganizer finds
        // no fragment and builds a new one.
        if (result.isLandscapeModified || result.isInvalidated) {
            // drop the fragment so that a fresh one is created next time it is open
            removeLandscapeOrganizer()
        }
        if (!hostFragment.isAppReady()) {
            // the app is not ready to handle results yet
            pendingResult = result
            return
        }

        pendingResult = null

        hostFragment.onAfterNativePopupClosed()
        // Undoes the navigation bar contrast that showOrganizer switches on for API 29 and up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            mainFragment.requireActivity().window.setNavigationBarContrastEnforced(false)
        }
        resultCallback?.invoke(result)
    }

    /**
     * Sends a null screen to analytics, which pairs with the "Landscape Organizer" screen tracked
     * in showOrganizer.
     */
    private fun hideOrganizerView() {
        restorePending = false
        (Host.shared).analytics.trackScreen(hostActivity, null)
        val fragmentManager = hostFragment.childFragmentManager
        val fragment = fragmentManager.findFragmentById(R.id.landscape_organizer_container)
        // A hidden or missing fragment is left alone; commitNow makes the hide take effect before
        // the caller goes on, for example before the result callback runs.
        if (fragment != null && fragment.isVisible) {
            fragmentManager.beginTransaction()
                .hide(fragment)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE)
                .commitNow()
        }
    }

    /**
     * Runs on each rebind, show and restore, so the result and dispose handlers are set again each
     * time, while the dialog listener is subscribed only when it is not already attached, which
     * avoids duplicate category pages from one click.
     */
    private fun bindViewModel(fragment: Fragment) {
        ViewModelProvider(fragment, LandscapeViewModelFactory.instance).get(LandscapeOrganizerViewModel::class.java).let { vm ->
            vm.setOnResult { handleResult(it) }
            vm.setOnDisposeTick { handleRemoveRequest() }

            if (!vm.moreDialogRequests.hasListener(categoryClickListener)) {
                vm.moreDialogRequests.subscribe(categoryClickListener)
            }
        }
    }

    private fun handleResult(result: LandscapeOrganizerResult) {
        applyResult(result)
    }

    private fun handleRemoveRequest() {
        removeLandscapeOrganizer()
    }

    /**
     * Fails with IllegalStateException when a more-dialog request carries no data.
     */
    private val categoryClickListener: (Bundle2?) -> Unit = { data ->
        showCategories(data ?: error("Required value was null."))
    }

    /**
     * Kept as fields so that unbindObservers can unsubscribe the very instances that showOrganizer
     * subscribed.
     */
    private val beforeActivityOpenListener: (Any?) -> Unit = { value ->
        onBeforeActivityOpen(value)
    }

    private val afterActivityClosedListener: (Any?) -> Unit = { value ->
        onAfterActivityClosed(value)
    }

    private fun onAfterActivityClosed(@Suppress("UNUSED_PARAMETER") value: Any?) {
        Log.info("LandscapeOrganizerController.onAfterActivityClosed()")
        hostFragment.onAfterNativeActivityClosed()
    }

    private fun onBeforeActivityOpen(@Suppress("UNUSED_PARAMETER") value: Any?) {
        Log.info("LandscapeOrganizerController.onBeforeActivityOpen()")
        hostFragment.onBeforeNativeWindowOpen()
    }

    /**
     * Throws if no organizer fragment is attached; the view model is looked up at each call rather
     * than captured.
     */
    private fun openLandscapeItem(item: LandscapeViewItem, geoLandscapeBinding: String?) {
        val fragment =
            findOrganizerFragment() ?: error("Required value was null.")
        val vm = ViewModelProvider(fragment, LandscapeViewModelFactory.instance)
            .get(LandscapeOrganizerViewModel::class.java)
        vm.onCalreNoSelected(item, geoLandscapeBinding)
    }


    private fun showCategories(data: Bundle2) {

        // Hides the organizer's menu while the categories page covers it; handleBackPressed turns
        // it back on when the page is removed.
        findOrganizerFragment()?.setMenuVisibility(false)

        val categoryFragment = ObviTiaItemsFragment()

        val args = BundleWriter.fromMap(data.toMap())

        if (DebugFlags.verboseLogs) {
            val buffer = StringUtils.toBytes(data.getString("categoryItem", "[]"))
            Log.debug(
                "LandscapeOrganizerController",
                "onMoreClick: parcel size=${buffer.size}"
            )
        }

        categoryFragment.arguments = args

        val organizerFragment =
            findOrganizerFragment() ?: error("Required value was null.")

        // commitNow is needed because bindCategoriesObservers, called just below, finds the
        // categories page through the fragment manager.
        organizerFragment.childFragmentManager
            .beginTransaction()
            .replace(
                R.id.landscape_categories_fragment,
                categoryFragment
            )
            .commitNow()

        bindCategoriesObservers()
    }


    /**
     * Reuses an attached fragment unless its view model reports that the new params need a reload,
     * in which case the fragment is removed and a new one is added.
     */
    private fun showOrganizer(bundle: Bundle) {
        Logger.info("LandscapeOrganizerController", "showLandscapeOrganizer")


        (Host.shared).analytics.trackScreen(hostActivity, "Landscape Organizer")
        val fragmentManager = hostFragment.childFragmentManager
        var fragment = fragmentManager.findFragmentById(R.id.landscape_organizer_container)
        // Without an attached fragment this is false, and the new-fragment branch below runs
        // anyway.
        val createNewFragment = fragment?.let {
            val data = Bundle2(BundleReader.toMap(bundle))
            val params = LandscapeOrganizerViewModel.fromBundle(data)
            ViewModelProvider(it, LandscapeViewModelFactory.instance)
                .get(LandscapeOrganizerViewModel::class.java)
                .needsReload(params)
        } ?: false
        if (createNewFragment) {
            removeLandscapeOrganizer()
            // prevent updating removed fragment
            fragment = null
        }
        // Switched back off in applyResult once a result is delivered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            mainFragment.requireActivity().window.setNavigationBarContrastEnforced(true)
        }
        if (fragment == null) {
            // only one organizer fragment may be attached at a time
            if (fragmentCounter >= 1) {
                return
            } else {
                fragmentCounter += 1
            }
            val organizerFragment = LandscapeOrganizerFragment()
            (YoModel).ad.consentController
            // Personalized ads are switched off in the arguments of each newly created organizer.
            bundle.putBoolean("enable_personalized_ads", false)
            organizerFragment.arguments = bundle
            // The view model binding happens when the fragment's view model fires this event,
            // because the add below uses commit(), which is asynchronous, and the fragment cannot
            // yet be found in the manager.
            organizerFragment.viewModel.addListener(EventListener.create<Fragment> { event ->
                rebindFragment(organizerFragment, event)
            })
            // Each thumbnailLoader event lowers fragmentCounter through onFragmentDetached.
            organizerFragment.thumbnailLoader.subscribe { event ->
                onFragmentDetached(event as Fragment)
            }

            organizerFragment.finishSignal.subscribe(beforeActivityOpenListener)
            organizerFragment.resultSignal.subscribe(afterActivityClosedListener)

            fragmentManager.beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .add(
                    R.id.landscape_organizer_container,
                    organizerFragment
                )
                .commit()
        } else {
            // An already attached fragment gets its view model rebound and its params updated, and
            // is then shown by updateOrganizerState.
            bindViewModel(fragment)
            updateOrganizerState(bundle)
        }
    }

    private fun rebindFragment(organizerFragment: LandscapeOrganizerFragment, event: Fragment) {
        bindViewModel(organizerFragment)
    }

    /**
     * Example: with two live fragments, one event leaves the count at 1, which fails the check
     * when strictChecks is on and is otherwise reported to Crashlytics with fragmentCounter=1.
     */
    private fun onFragmentDetached(event: Fragment) {
        fragmentCounter -= 1
        check(fragmentCounter == 0 || !DebugFlags.strictChecks)
        if (fragmentCounter > 0) {
            val reporter = CrashlyticsFacade.Companion
            reporter.setInt("fragmentCounter", fragmentCounter)
            reporter.recordException(IllegalStateException("More than one fragment attached to the model"))
        }
    }

    /**
     * Returns silently when no organizer is attached; otherwise it pushes the parsed params into
     * the view model, re-forwards an open categories page, and shows the fragment with an
     * asynchronous commit.
     */
    private fun updateOrganizerState(bundle: Bundle) {
        val fragment = findOrganizerFragment() ?: return
        val vm = ViewModelProvider(fragment, LandscapeViewModelFactory.instance)
            .get(LandscapeOrganizerViewModel::class.java)
        val data = Bundle2(BundleReader.toMap(bundle))
        vm.updateOrganizerParams(LandscapeOrganizerViewModel.fromBundle(data))

        if (findCategoriesFragment() != null) {
            bindCategoriesObservers()
        }
        hostFragment.childFragmentManager.beginTransaction()
            .show(fragment)
            .commit()
    }

    // forward events from categories to organizer
    private fun bindCategoriesObservers() {
        // Does nothing without a categories fragment, and throws if the organizer fragment is
        // missing. A page stays open while the organizer is hidden, so its events are forwarded
        // once, not again at each show.
        val fragment = findCategoriesFragment()
        fragment?.let {
            val categoryViewModel = ViewModelProvider(fragment)
                .get(ObviTiaViewModel::class.java)
            if (categoryViewModel === boundCategoryViewModel) return
            boundCategoryViewModel = categoryViewModel
            val organizerFragment = findOrganizerFragment()
                ?: error("Required value was null.")
            val vm = ViewModelProvider(organizerFragment, LandscapeViewModelFactory.instance)
                .get(LandscapeOrganizerViewModel::class.java)

            categoryViewModel.itemsEvent.subscribe { event ->
                forwardItemsList(vm, event as List<LandscapeViewItem>)
            }
            categoryViewModel.editedItemEvent.subscribe { event ->
                forwardItemSelected(vm, event as LandscapeViewItem)
            }
            // Item clicks are forwarded through openLandscapeItem, which looks up the organizer
            // view model again and reads geoLandscapeBinding at the moment of the click; the other
            // events use the view model captured here.
            categoryViewModel.selectedItemEvent.add(EventListener.create<LandscapeViewItem> {
                forwardItemClick(it, categoryViewModel.geoLandscapeBinding)
            })
            categoryViewModel.surpriseIdEvent.subscribe { event ->
                forwardSearch(vm, event as String)
            }
            categoryViewModel.unlockEvent.subscribe { event ->
                forwardItemOpen(vm, event as LandscapeViewItem)
            }
            categoryViewModel.editPageEvent.subscribe { event ->
                val (resultCode, item) = event as Pair<*, *>
                vm.onEditPageSelected(resultCode as Int, item as LandscapeViewItem)
            }
        }
    }

    private fun forwardItemSelected(vm: LandscapeOrganizerViewModel, item: LandscapeViewItem) {
        vm.onLandscapeEdited(item)
    }

    private fun forwardItemClick(item: LandscapeViewItem, geoLandscapeBinding: String?) {
        openLandscapeItem(item, geoLandscapeBinding)
    }

    private fun forwardSearch(vm: LandscapeOrganizerViewModel, text: String) {
        vm.onSurpriseSelected(text)
    }

    private fun forwardItemOpen(vm: LandscapeOrganizerViewModel, item: LandscapeViewItem) {
        vm.onLandscapeUnlocked(item)
    }

    private fun forwardItemsList(vm: LandscapeOrganizerViewModel, items: List<LandscapeViewItem>) {
        vm.onLandscapesDeleted(items)
    }

    /**
     * Clears every more-dialog listener, not just categoryClickListener, so bindViewModel has to
     * subscribe it again on the next show or restore.
     */
    private fun unbindObservers() {
        findOrganizerFragment()?.let {
            val model = ViewModelProvider(it, LandscapeViewModelFactory.instance)
                .get(LandscapeOrganizerViewModel::class.java)
            model.moreDialogRequests.clear()
            it.finishSignal.unsubscribe(beforeActivityOpenListener)
            it.resultSignal.unsubscribe(afterActivityClosedListener)
        }
    }

    private fun findCategoriesFragment(): ObviTiaItemsFragment? {
        val fragment = findOrganizerFragment() ?: return null
        return fragment.childFragmentManager
            .findFragmentById(R.id.landscape_categories_fragment) as ObviTiaItemsFragment?
    }

    private fun findOrganizerFragment(): LandscapeOrganizerFragment? {
        return hostFragment.childFragmentManager
            .findFragmentById(R.id.landscape_organizer_container) as LandscapeOrganizerFragment?
    }

    /**
     * When the organizer is already visible, the call only re-enables its menu and passes the
     * bundle, or an empty one if null, to restoreReplyComment; the callback and settings are left
     * untouched.
     */
    fun openLandscapeOrganizer(bundle: Bundle?, callback: ((LandscapeOrganizerResult) -> Unit)?) {
        Logger.info("LandscapeOrganizerController", "openLandscapeOrganizer")

        val existingFragment = findOrganizerFragment()
        if (existingFragment != null && !existingFragment.isHidden) {
            existingFragment.setMenuVisibility(true)
            Logger.debug("LandscapeOrganizerController", "openLandscapeOrganizer: skipping. Already opened!")

            val vm = ViewModelProvider(existingFragment, LandscapeViewModelFactory.instance)
                .get(LandscapeOrganizerViewModel::class.java)
            val params = bundle ?: Bundle.EMPTY
            val data = Bundle2(BundleReader.toMap(params))
            vm.restoreReplyComment(LandscapeOrganizerViewModel.fromBundle(data))

            return
        }
        this.resultCallback = callback

        AnalyticsFacade.logEvent("open_landscape_organizer", null)
        val locationManager = (Host.shared).model.locationManager
        // The preselected landscape is the one mapped to the currently selected location.
        val landscapeId = YoModel.landscapeManager.findLandscapeIdForLocationId(locationManager.selectedId)

        val settings = Bundle()
        settings.putString("selectedLandscapeId", landscapeId)
        // Over the main screen the organizer offers the photo wizard: its gallery and camera buttons.
        settings.putBoolean("extra_open_camera_enabled", true)


        // The caller's bundle is copied in last, so its keys win; for example a caller passing
        // extra_open_camera_enabled=false turns the photo wizard off.
        bundle?.let {
            settings.putAll(it)
        }

        Log.info("openLandscapeOrganizer(), before native-window open")
        hostFragment.onBeforeNativeWindowOpen()
        showOrganizer(settings)

    }


    /**
     * Returns true only when the back press was used: either by closing an open categories page or
     * by the organizer's own onBackPressed.
     */
    fun handleBackPressed(): Boolean {
        val fragment = findOrganizerFragment() ?: return false
        if (!fragment.isVisible) return false

        val cats = findCategoriesFragment()
        if (cats != null) {
            findOrganizerFragment()?.setMenuVisibility(true)
            fragment.childFragmentManager.beginTransaction()
                .remove(cats)
                .commitNow()
            return true
        }

        // otherwise close the organizer
        if (fragment.onBackPressed()) return true
        // If the organizer does not use the back press, it is hidden but false is still returned,
        // so the host goes on with its own back handling.
        hostFragment.onAfterNativePopupClosed()
        hideOrganizerView()
        return false
    }

    fun onDestroyView() {
        Logger.info("LandscapeOrganizerController", "onDestroyView")
        destroyed = true
        unbindObservers()
    }

    /**
     * Pairs with onViewRestored; the empty bundle passes no new params and mainly brings the
     * hidden fragment back into view.
     */
    fun restoreIfPending() {
        if (this.restorePending) {
            updateOrganizerState(Bundle())
            this.restorePending = false
        }
    }

    fun removeLandscapeOrganizer() {
        Logger.debug("LandscapeOrganizerController", "removeLandscapeOrganizer")

        // Does nothing when no organizer is attached, so repeated removal requests are harmless.
        findOrganizerFragment() ?: return

        // we don't need observers during organizer removal
        unbindObservers()
        val transaction = hostFragment.childFragmentManager.beginTransaction()

        val fragment =
            findOrganizerFragment() ?: error("Required value was null.")
        // Allowing state loss lets removal run from results or dispose ticks that arrive after the
        // host state has been saved.
        transaction
            .remove(fragment)
            .commitNowAllowingStateLoss()
    }

    fun applyPendingResult() {
        pendingResult?.let { applyResult(it) }
    }

    /**
     * A restored fragment that was visible is hidden and flagged, and stays hidden until
     * restoreIfPending shows it.
     */
    fun onViewRestored() {
        // try to restore the visible state from the restored fragment
        findOrganizerFragment()?.let {
            bindViewModel(it)
            if (!it.isHidden) {
                if (DebugFlags.debugUi) {
                    Toast.makeText(hostActivity, "Landscape organizer restored and visible", Toast.LENGTH_LONG).show()
                }
                // keep the view hidden until the pending update is applied
                hostFragment.childFragmentManager.beginTransaction()
                    .hide(it)
                    .commitNow()

                restorePending = true
            }
        }

        // A categories page restored with the organizer needs its events forwarded again because
        // the controller's listeners are not restored with it.
        if (findCategoriesFragment() != null) {
            bindCategoriesObservers()
        }
    }

    companion object {
    }
}
