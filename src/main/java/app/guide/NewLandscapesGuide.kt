/*
 * Offers newly added landscapes, either by starting a LandscapeInfoGuide directly or, when
 * showWelcomeDialog is set, through a welcome dialog that hosts a category fragment. Once that
 * dialog shows, a NewLandscapesViewModel taken from the fragment in fragment_container feeds two
 * listeners. One reacts to loaded categories by enabling the Try button or closing an empty
 * dialog, and the other reacts to a picked landscape by recording its id. Both the Try and pick
 * paths end in launchLandscapeGuide, which switches to the home location if needed and starts the
 * info guide once home is selected. Dismissal removes the fragment and listeners and finishes;
 * doFinish cancels a live dialog, and finishPending guards callbacks that run afterwards.
 */
package app.guide

import android.app.Dialog
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProviders
import app.guide2.LandscapeInfoGuide
import app.guide2.TimedGuide
import app.landscape.ui.CategoryViewItem
import app.landscape.ui.LandscapeViewItem
import app.host3.Host
import app.services.AnalyticsFacade
import app.services.CrashlyticsFacade
import core.DebugFlags
import core.HostTask
import core.Log
import app.image.Check
import i18n.Localizer
import rs.lib.mp.event.Event
import rs.lib.mp.event.ObjectEventListener
import util.CollectionUtil
import yo.app.R
import yo.lib.mp.model.LocationLandscapeUtil
import yo.lib.mp.model.options.GeneralSettings

class NewLandscapesGuide(host: MainPromoController) : TimedGuide(host) {
    /**
     * The welcome dialog while it is open; cleared by its dismiss listener or by doFinish.
     */
    private var dialog: Dialog? = null
    /**
     * The Try button, kept so the category listener can reveal and enable it later.
     */
    private var button: Button? = null
    /**
     * Set only in the dialog's show listener, after the listeners are registered; the checkNotNull
     * calls in selectDefaultLandscape, the dismiss listener and landscapeListener rely on it being
     * set by then.
     */
    private var viewModel: NewLandscapesViewModel? = null

    /**
     * If true, a welcome dialog with the "Try" button is shown first.
     */
    var showWelcomeDialog: Boolean = false

    /**
     * If true, we skip the call to [Check.failIf] that fails if there are no new
     * landscapes available.
     */
    var skipEmptyCheck: Boolean = false

    /**
     * Passed to the info guide: true for the default pick, true for a picked landscape only when
     * its category id is "newww", and false on a direct launch without the dialog.
     */
    private var isNewLandscape: Boolean = false

    /**
     * The landscape passed to the landscape info guide.
     * If null, the selection has not been made yet.
     */
    private var selectedLandscapeId: String? = null

    /**
     * True when a pending notification announced the new landscapes: they are offered in the
     * welcome dialog, and the notification is no longer pending once the guide launches.
     */
    private var instant = false

    /**
     * Sets both flags together, so a pending notification also turns on the welcome dialog;
     * assigning showWelcomeDialog afterwards still changes that flag alone.
     */
    fun setNotificationPending(value: Boolean) {
        instant = value
        showWelcomeDialog = value
    }

    override fun doLaunch() {
        Log.i("NewLandscapesGuide.launch(), this.instant=${this.instant}")
        // The stored pending flag is cleared when the guide launches rather than when it is
        // created.
        if (instant) GeneralSettings.setNewLandscapesNotificationPending(false)
        Log.i(
            """
                log...
                $log
                """.trimIndent()
        )
        // On the direct path selectedLandscapeId is still null and isNewLandscape false when the
        // info guide is built.
        if (!showWelcomeDialog) {
            launchLandscapeGuide()
        } else {
            openWelcomeDialog()
        }
    }

    /**
     * Used by the Try button and by cancelling the dialog; the default id comes from the view
     * model, which exists only after the dialog has shown.
     */
    private fun selectDefaultLandscape() {
        val viewModel = checkNotNull(this.viewModel)
        val id = viewModel.getDefaultLandscapeId()
        selectedLandscapeId = id
        isNewLandscape = true
        launchLandscapeGuide()
    }

    private fun openWelcomeDialog() {
        Log.i("NewLandscapesGuide.openWelcomePhotoLandscapeCollectionsDialog()")
        AnalyticsFacade.logEvent("new_landscapes_open_intern_notif", null)
        val title = Localizer.translate("New landscapes added")

        val mainAndroidController = host as MainPromoController
        val fragment = mainAndroidController.mainFragment
        val view = LayoutInflater.from(fragment.requireActivity())
            .inflate(R.layout.new_landscapes_dialog_layout, null)

        val builder =
            AlertDialog.Builder(fragment.requireActivity())
        builder
            .setView(view)
            .setTitle(title)
            .setCancelable(true)
        val dialog: AlertDialog = builder.create()
        val button = view.findViewById<Button>(R.id.button)
        // Disabled until categories are known; it is enabled either in the show listener when they
        // are already loaded or later by itemsListener.
        button.isEnabled = false
        button.text = Localizer.translate("Try")
        button.setOnClickListener {
            selectDefaultLandscape()
            dialog.dismiss()
        }
        this.button = button
        // Captured here for the dismiss listener. When it is null, a debug build throws, and
        // otherwise the error is recorded and the method returns without showing the dialog or
        // calling finish.
        val fragmentManager: FragmentManager? = fragment.fragmentManager
        if (fragmentManager == null) {
            val error = IllegalStateException("FragmentManager null in NewLandscapesGuide")
            if (DebugFlags.isDebug) {
                throw error
            }
            CrashlyticsFacade.recordException(error)
            return
        }
        // When finishPending is set, doFinish has already dropped the listeners and the dialog
        // field, so cleanup is skipped. Otherwise the category fragment is removed from
        // fragment_container, both listeners are detached and the guide finishes.
        dialog.setOnDismissListener {
            Log.tagged("NewLandscapesGuide", "dialog.onDismiss(), isCancelled=${this.finishPending}")
            if (this.finishPending) {
                return@setOnDismissListener
            }
            val categoryFragment = fragmentManager.findFragmentById(R.id.fragment_container)
            if (categoryFragment != null) {
                val transaction = fragmentManager.beginTransaction()
                transaction.remove(categoryFragment)
                transaction.commit()
            }
            val viewModel = checkNotNull(this.viewModel)
            viewModel.landscapeSelected.removeListener(landscapeListener)
            viewModel.categories.removeListener(itemsListener)
            this@NewLandscapesGuide.dialog = null
            this@NewLandscapesGuide.finish()
        }
        dialog.setOnCancelListener {
            // Back or outside-tap counts as accepting the default landscape, unless the guide was
            // cancelled, in which case the cancel came from doFinish.
            if (this.finishPending) {
                return@setOnCancelListener
            }
            selectDefaultLandscape()
        }
        // The category fragment and its view model are looked up only once the dialog is showing.
        // If the host fragment is already destroyed, the error is recorded and nothing is wired.
        dialog.setOnShowListener {
            Log.i("NewLandscapesGuide, dialog.onShow()")
            if (fragment.isDestroyed()) {
                CrashlyticsFacade.recordException(IllegalStateException("dialog.onShow() called after parent Activity destroyed"))
                return@setOnShowListener
            }
            val fragmentManager = fragment.requireFragmentManager()
            val landscapeCategoriesFragment = checkNotNull(
                fragmentManager.findFragmentById(
                    R.id.fragment_container
                )
            )
            val provider = ViewModelProviders.of(landscapeCategoriesFragment)
            val viewModel = provider.get(NewLandscapesViewModel::class.java)
            viewModel.landscapeSelected.addListener(landscapeListener)
            viewModel.categories.addListener(itemsListener)
            // Categories that loaded before the listener was added are handled here. For example,
            // a non-null empty list enables the button and then dismisses the dialog, which
            // finishes the guide, except in test mode. Unlike itemsListener, this path does not
            // call Check.failIf.
            val items = viewModel.categories.value
            if (items != null) {
                checkNotNull(this@NewLandscapesGuide.button).isEnabled = true
                if (items.isEmpty() && !DebugFlags.isTestMode) {
                    dialog.dismiss()
                }
            }
            this@NewLandscapesGuide.viewModel = viewModel
        }
        this.dialog = dialog
        dialog.show()
    }

    /**
     * Starts the info guide for the home location: it posts a switch to home on the host thread
     * when another location is selected, then starts the guide now or after the switch.
     */
    private fun launchLandscapeGuide() {
        val mainAndroidController = host as MainPromoController
        val mainController = mainAndroidController.mainFragment.hostController
        val landscapesController = Host.shared.model.locationManager

        if (landscapesController.selectedId != "#home") {
            mainController.glThreadController.postRunnable(object : HostTask {
                override fun run() {
                    // The switch is posted to the host thread and may run after the guide was
                    // cancelled, so it is skipped then.
                    if (this@NewLandscapesGuide.finishPending) return
                    mainController.atomicSelectLocation("#home", true)
                }
            })
        }

        val mainAndroidController2 = host as MainPromoController

        val landscapeInfoGuide = LandscapeInfoGuide(mainAndroidController2)
        landscapeInfoGuide.setTitle(Localizer.translate("New landscapes added"))
        landscapeInfoGuide.setLandscapeId(selectedLandscapeId)
        landscapeInfoGuide.setNewLandscape(isNewLandscape)
        // When the info guide finishes, all landscapes are marked notified against the fixed home
        // id.
        landscapeInfoGuide.getOnFinishSignal().add {
            LocationLandscapeUtil.markAllLandscapesNotified(landscapesController.getFixedHomeId())
        }
        landscapeInfoGuide.launchRequested = true
        // With home already selected, nothing is posted and no change listener is needed, so the
        // info guide starts at once.
        if (landscapesController.selectedId == "#home") {
            landscapeInfoGuide.start()
            return
        }
        // The info guide selects the landscape for the place shown, so it starts once the switch
        // above has shown home.
        landscapesController.onChange.add(object : ObjectEventListener<Event> {
            override fun onEvent(value: Event) {
                // The listener removes itself on cancellation, and again on the first change that
                // shows home, so the info guide starts at most once.
                if (this@NewLandscapesGuide.finishPending) {
                    landscapesController.onChange.remove(this)
                    return
                }
                if (landscapesController.selectedId != "#home") return
                landscapesController.onChange.remove(this)
                landscapeInfoGuide.start()
            }
        })
    }

    /**
     * Clearing the show listener before cancel keeps a dialog that has not shown yet from wiring
     * view-model listeners afterwards. If finishPending is set, the cancel and dismiss listeners
     * return early, so listener removal is done here instead.
     */
    override fun doFinish() {
        super.doFinish()
        Log.i("NewLandscapesGuide.doFinish(), myDialog=${this.dialog}")
        val dialog = this.dialog
        if (dialog != null) {
            dialog.setOnShowListener(null as DialogInterface.OnShowListener?)
            dialog.cancel()
            this.dialog = null
            val shownViewModel = this.viewModel
            if (shownViewModel != null) {
                shownViewModel.landscapeSelected.removeListener(landscapeListener)
                shownViewModel.categories.removeListener(itemsListener)
            }
        }
        // The view model is told of the finish even when the dialog is already gone; it stays null
        // when the dialog never showed, and then no call is made.
        val viewModel = this.viewModel
        if (viewModel != null) {
            viewModel.onGuideFinish(this.finishPending)
        }
    }

    override fun doStart() {
        super.doStart()
        Log.i("NewLandscapesGuide.doStart()")
    }

    /**
     * Handles a landscape picked in the dialog: it dismisses the dialog, records the id and finds
     * the category item whose categoryId equals the landscape's category. That item decides
     * isNewLandscape, and checkNotNull throws when no category matches. It then starts the info
     * guide.
     */
    private val landscapeListener = object : ObjectEventListener<Any?> {
        fun onLandscapeSelected(item: LandscapeViewItem?) {
            checkNotNull(item)
            val viewModel = checkNotNull(this@NewLandscapesGuide.viewModel)
            checkNotNull(this@NewLandscapesGuide.dialog).dismiss()
            selectedLandscapeId = item.landscapeId
            val category = item.category
            val categoryItem = CollectionUtil.find(
                viewModel.categories.value,
                object : CollectionUtil.Predicate() {
                    override fun test(): Boolean {
                        val item = checkNotNull(this.item) as CategoryViewItem
                        return item.categoryId == category
                    }
                }
            ) as CategoryViewItem?
            this@NewLandscapesGuide.isNewLandscape = checkNotNull(categoryItem).categoryId == "newww"
            this@NewLandscapesGuide.launchLandscapeGuide()
        }

        override fun onEvent(event: Any?) {
            onLandscapeSelected(event as LandscapeViewItem?)
        }
    }

    /**
     * Handles loaded categories: an empty list fails Check.failIf unless skipEmptyCheck is set,
     * and then dismisses the dialog, which finishes the guide through its dismiss listener. A
     * non-empty list shows and enables the Try button.
     */
    private val itemsListener = object : ObjectEventListener<Any?> {
        fun onItemsLoaded(items: List<*>?) {
            checkNotNull(items)
            if (!this@NewLandscapesGuide.skipEmptyCheck) {
                Check.failIf(items.isEmpty(), "No new items found")
            }
            if (items.isEmpty()) {
                checkNotNull(this@NewLandscapesGuide.dialog).dismiss()
                return
            }
            val button = checkNotNull(this@NewLandscapesGuide.button)
            button.visibility = View.VISIBLE
            button.isEnabled = true
        }

        /**
         * @param event List<[CategoryViewItem]>
         */
        override fun onEvent(event: Any?) {
            onItemsLoaded(event as List<*>?)
        }
    }
}
