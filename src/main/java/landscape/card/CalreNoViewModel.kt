/*
 * Drives a landscape card: onViewCreated parses the "item" JSON from args into landscapeItemState,
 * attaches its LandscapeInfo, builds the menu actions in updateFlags and starts a manifest load
 * when needed. User actions (menu ids, open or unlock, editing, property toggles, rewarded video,
 * surprises) end in finish, which merges args, extra params and any geo binding into a Container
 * and passes a FinishResult to onFinish. The view supplies the callbacks; the lateinit ones must
 * be assigned before anything invokes them. manifestLoadTask allows one load at a time and is
 * cancelled on dispose. The properties UI is rebuilt on every call, so indexes from
 * getPropertyItems are resolved against a freshly built list in onPropertyChanged.
 */
package landscape.card

import actions.LandscapeActions
import build.BuildFlags
import cleanup.cleanUpLandscape
import core.DebugFlags
import core.Log
import common.Bundle2 as Container
import app.landscape3.FileLandscapeRepository
import i18n.Localizer
import app.landscape.ui.ActionModeState
import app.landscape.ui.LandscapeEditorResult
import app.landscape.ui.LandscapeViewItem
import ui.ActivityResultEvent
import organizer.ButtonState
import ui.DialogState
import organizer.FinishResult
import organizer.PropertyItem
import organizer.ToastMessage
import app.landscape.repo.MelvaDexRepository
import app.landscape.repo.ImportedLandscapeRepository
import rs.lib.mp.event.ObservableValue
import rs.lib.mp.json.JsonHelper
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.ui.ViewModel
import valdero.ValdeRoResult
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.ad.LandscapeInfoRewardUtil
import yo.lib.mp.model.ad.RewardedVideoResult
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifestLoadTask
import yo.lib.mp.model.landscape.ui.BooleanRepo
import yo.lib.mp.model.landscape.ui.LandscapeCheckBox
import yo.lib.mp.model.landscape.ui.LandscapePropertiesUi
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.ui.GeoLandscapeBindingDialogViewModel

/**
 * Use cases:
 * 1) Load landscape manifest if not already loaded to show properties and know if it is premium.
 * 2) Handle user actions inside card.
 * 3) Send a result when the card finishes.
 */
class CalreNoViewModel: ViewModel() {
    /**
     * Item shown by the card; set in onViewCreated and replaced after an edit. Most methods return
     * early when it is null, and the rest throw through checkNotNull.
     */
    val landscapeItemState = ObservableValue<LandscapeViewItem?>(null)
    /**
     * Invoked with the load outcome, or with true at once when the item already has a manifest;
     * cleared in onDispose.
     */
    var onManifestLoaded: ((Boolean) -> Unit)? = null
    /**
     * The lateinit callbacks must be assigned by the view before onEnable, onResume or any finish
     * path runs, otherwise reading them throws UninitializedPropertyAccessException.
     */
    lateinit var onVideoSectionUpdated: (Boolean) -> Unit
    lateinit var onOpenButtonUpdated: (ButtonState) -> Unit
    lateinit var onUnlockButtonUpdated: (ButtonState) -> Unit
    lateinit var onProgressViewVisibilityChanged: (Boolean) -> Unit
    lateinit var onShowToast: (ToastMessage) -> Unit
    lateinit var onEditLandscape: (ActivityResultEvent) -> Unit
    var onUnlockRequested: (() -> Unit)? = null
    lateinit var onFinish: (FinishResult) -> Unit
    /**
     * Set once an edit result carrying a landscape id arrives; makes finishWithResult add "edited"
     * and checkPendingChanges finish with code 13.
     */
    private var edited = false
    /**
     * When true and the manifest has no properties UI, createPropertiesUi returns six placeholder
     * checkboxes instead.
     */
    private var propertiesEnabled = false
    /**
     * Assigned in onViewCreated; locationId, isGeoLocation, updateFlags and finish all read it, so
     * none of them may run earlier.
     */
    private lateinit var args: Container
    /**
     * Menu actions for the card, rebuilt by updateFlags.
     */
    val switchState = ObservableValue<ActionModeState>(ActionModeState(false))
    private val actions = LandscapeActions()
    val deleteRequest = ObservableValue<DialogState>(DialogState(false))
    val confirmDialog = ObservableValue<DialogState>(DialogState(false))
    /**
     * Lazy, so locationId, which needs args, is read only on first access, after onViewCreated.
     */
    val geoBindingViewModel: GeoLandscapeBindingDialogViewModel by lazy { GeoLandscapeBindingDialogViewModel(locationId) }
    /**
     * Non-null while a manifest load is in flight; cleared by handleManifestLoaded or
     * cancelManifestLoad.
     */
    private var manifestLoadTask: Task2? = null

    /**
     * Checked in order: the placeholder UI, then for "picture" manifests a water/ice UI backed by
     * GeneralOptions, else the manifest's own propertiesUi; null when there is no info or no
     * manifest.
     */
    private fun createPropertiesUi(): LandscapePropertiesUi? {
        val landscapeItem = checkNotNull(landscapeItemState.value)
        val info: LandscapeInfo = landscapeItem.info ?: return null
        if (propertiesEnabled && info.hasManifest && info.manifest.propertiesUi == null) {
            // mockup properties UI
            val ui = LandscapePropertiesUi()
            for (i in 0..5) {
                val checkBox = LandscapeCheckBox()
                checkBox.label = "name $i"
                checkBox.default = false
                checkBox.id = "id_$i"
                ui.children.add(checkBox)
            }
            return ui
        }
        if (info.hasManifest) {
            if (info.manifest.type == "picture") {
                // Picture manifests must not declare their own properties UI; check throws
                // IllegalStateException otherwise.
                check(info.manifest.propertiesUi == null)
                return createWaterIceUi(info)
            } else {
                // for not picture landscapes
                return info.manifest.propertiesUi
            }
        }
        return null
    }

    /**
     * Hides progress first. On success, builds without pro clean up the landscape, then finish
     * with code 12; if the item is gone, nothing finishes. On failure, a localized "Error" toast
     * is shown.
     */
    private fun handleUnlockResult(ok: Boolean) {
        onProgressViewVisibilityChanged(false)
        if (ok) {
            val landscapeItem = landscapeItemState.value ?: return
            if (!BuildFlags.withPro) {
                cleanUpLandscape(landscapeItem)
            }
            finish(12)
        } else {
            onShowToast(ToastMessage(Localizer.get("Error"), false))
        }
    }


    /**
     * edited becomes true even if the item is missing. An edit of another landscape id finishes
     * with code 13; otherwise info is re-read from the collection (checkNotNull throws if absent)
     * and an "author" item is rebuilt and set, so observers refresh.
     */
    private fun applyEditResult(result: LandscapeEditorResult?) {
        if (result == null) return
        val resultLandscapeId = result.landscapeId ?: return
        edited = true
        val landscapeItem = landscapeItemState.value ?: return
        if (landscapeItem.landscapeId != resultLandscapeId) {
            finish(13)
            return
        }
        val currentInfo = checkNotNull(LandscapeInfoCollection.getOrNull(resultLandscapeId))
        val newLandscapeItem = FileLandscapeRepository.createItemWithLocation("author", currentInfo)
        landscapeItemState.set(newLandscapeItem)
    }

    /**
     * On success, attaches info only if the item had none, recomputes the menu and dispatches the
     * same item so observers see the change. In every case it reports the outcome and clears the
     * task reference, allowing a later load.
     */
    private fun handleManifestLoaded(task: LandscapeManifestLoadTask, landscapeItem: LandscapeViewItem, handler: CalreNoViewModel, e: TaskEvent) {
        if (task.isSuccess) {
            Log.info(TAG, "manifest loaded=${task.isSuccess}")
            val info = LandscapeInfoCollection.getOrNull(landscapeItem.landscapeId)
            if (info != null) {
                if (landscapeItem.info == null) {
                    landscapeItem.info = info
                }
                updateFlags()
                landscapeItemState.dispatch(landscapeItem)
            }
        }
        Log.info(TAG, "onManifestLoaded: ok=${task.isSuccess} for ${landscapeItem.landscapeId}")
        onManifestLoaded?.invoke(task.isSuccess)
        handler.manifestLoadTask = null
    }

    /**
     * A null title yields an empty name inside the quotes.
     */
    private fun showDeleteConfirmation() {
        val landscapeItem = landscapeItemState.value ?: return
        deleteRequest.set(DialogState(true).apply {
            message = Localizer.format("Delete landscape \"{0}\"?", landscapeItem.title ?: "")
        })

    }

    /**
     * Like onPurchaseResult, only forwards to handleUnlockResult.
     */
    private fun onAdResult(handler: CalreNoViewModel, ok: Boolean) {
        handler.handleUnlockResult(ok)
    }

    private fun onPurchaseResult(handler: CalreNoViewModel, ok: Boolean) {
        handler.handleUnlockResult(ok)
    }

    /**
     * Only author landscapes are expected here.
     */
    private fun handleAutoMaskedSky() {
        val item = landscapeItemState.value ?: return
        check(item.category == "author")
        val info = item.info ?: return
        // Opens the editor only when the sky was not auto-masked; otherwise the card finishes with
        // code 19.
        val wasAutoMasked = info.defaultView.manifest.wasSkyAutoMasked
        if (!wasAutoMasked) {
            actions.openEditor(item)
        } else {
            finish(19)
        }
    }

    /**
     * Registered on actions.onEditFinish in onViewCreated.
     */
    private fun handleEditResult(handler: CalreNoViewModel, result: LandscapeEditorResult?) {
        handler.applyEditResult(result)
    }

    /**
     * Registered on actions.onEditRequest in onViewCreated.
     */
    private fun handleEditLandscape(handler: CalreNoViewModel, result: ActivityResultEvent) {
        handler.onEditLandscape(result)
    }

    /**
     * Example: after an edit and a watched ad, the Container gets edited=true and
     * landscape_unlocked=true, and finish runs with code 10 and the landscape id as uri.
     */
    private fun finishWithResult(wasUnlocked: Boolean = false) {
        val finishResult = Container()
        if (edited) {
            finishResult.putBoolean("edited", true)
        }
        if (wasUnlocked) {
            finishResult.putBoolean("landscape_unlocked", true)
        }
        val item = checkNotNull(landscapeItemState.value)
        finish(10, finishResult, item.landscapeId)
    }

    /**
     * Throws if args has no "locationId".
     */
    private val locationId: String
        get() = checkNotNull(args.getString("locationId"))

    private fun cancelManifestLoad() {
        // Listeners are removed before cancel, so handleManifestLoaded and onManifestLoaded do not
        // run for a cancelled load.
        val task = manifestLoadTask
        if (task != null) {
            task.onFinishSignal.removeAll()
            task.cancel()
            manifestLoadTask = null
        }
    }

    /**
     * Uses only the first view that has water, and returns null when none does, so such picture
     * landscapes show no properties. Both checkboxes read and write GeneralOptions through their
     * repos.
     */
    private fun createWaterIceUi(info: LandscapeInfo): LandscapePropertiesUi? {
        for (manifest in info.manifest.views) {
            if (manifest.water == null) continue
            val ui = LandscapePropertiesUi()
            val waterCheckBox = LandscapeCheckBox()
            waterCheckBox.id = "water"
            waterCheckBox.label = Localizer.get("Water")
            waterCheckBox.repo = PhotoWaterRepo()
            ui.children.add(waterCheckBox)
            val iceCheckBox = LandscapeCheckBox()
            iceCheckBox.id = "ice"
            iceCheckBox.label = Localizer.get("Ice")
            iceCheckBox.repo = PhotoIceRepo()
            ui.children.add(iceCheckBox)
            return ui
        }

        return null
    }

    /**
     * Later puts override earlier ones: args, then params, then the geo binding. Example: args
     * hold geoLandscapeBinding "a" and the user picked "b", so the result carries "b"; with no
     * selection, "a" from args stays.
     */
    private fun finish(code: Int, params: Container? = null, uri: String? = null) {
        Log.info(TAG, "done: code=$code, uri=$uri")
        val finishResult = Container()
        finishResult.putAll(args)
        if (params != null) {
            finishResult.putAll(params)
        }
        if (isGeoLocation) {
            val geoBinding = geoBindingViewModel.selectedId.value as String?
            if (geoBinding != null) {
                finishResult.putString("geoLandscapeBinding", geoBinding)
            }
        }
        onFinish(FinishResult(code, finishResult, uri))
    }

    private fun getGeoLandscapeBinding(): String? = args.getString("geoLandscapeBinding")

    /**
     * Example: free license, premium item, not unlocked gives Open false, Unlock true and a
     * visible video section; if the item is unlocked, the buttons stay the same but the video
     * section is hidden.
     */
    private fun updateButtons() {
        val licenseManager = YoModel.licenseManager
        val landscapeItem = landscapeItemState.value ?: return
        val isLocked = licenseManager.isFree() && landscapeItem.isPremium
        onOpenButtonUpdated(ButtonState(!isLocked, Localizer.get("Open")))
        onUnlockButtonUpdated(ButtonState(isLocked, Localizer.get("Unlock landscape")))
        val showVideoSection = licenseManager.isFree() && landscapeItem.isPremium && !landscapeItem.unlocked
        onVideoSectionUpdated(showVideoSection)
    }

    /**
     * Throws when no item is set.
     */
    val isRemoteOrNativeLandscape: Boolean
        get() {
            val landscapeItem = checkNotNull(landscapeItemState.value)
            val landscapeId = landscapeItem.landscapeId
            return LandscapeInfo.isRemote(landscapeId) || LandscapeInfo.isNative(landscapeId)
        }

    val isGeoLocation get() = args.getBoolean("isGeoLocation", false)

    /**
     * Captures the item at call time; the result arrives in handleManifestLoaded.
     */
    fun loadLandscapeInfo() {
        if (manifestLoadTask != null) {
            Log.warn(TAG, "loadLandscapeInfo: manifest already loading ...")
            return
        }
        val landscapeItem = landscapeItemState.value ?: return
        if (landscapeItem.hasManifest()) {
            onManifestLoaded?.invoke(true)
            return
        }
        Log.info(TAG, "loadLandscapeInfo")
        val task = LandscapeManifestLoadTask(landscapeItem.landscapeId)
        // once keeps the handler from running more than once for this task.
        task.onFinishSignal.once { e -> handleManifestLoaded(task, landscapeItem, this, e) }
        manifestLoadTask = task
        task.start()
    }

    /**
     * Handles the same ids that updateFlags adds (1, 4096, 268435456, 65536, 1048576); any other
     * id is ignored.
     */
    fun onMenuAction(id: Int) {
        val landscapeItem = landscapeItemState.value ?: return
        when (id) {
            1 -> {
                actions.showOops(landscapeItem)
            }

            4096 -> {
                showDeleteConfirmation()
            }

            268435456 -> {
                handleAutoMaskedSky()
            }

            65536 -> {
                finish(18)
            }

            1048576 -> {
                finish(17)
            }
        }
    }

    /**
     * Returns true only after finish has been called. The binding check compares the value from
     * args with the current selection, so two nulls count as unchanged.
     */
    fun checkPendingChanges(): Boolean {
        if (edited) {
            finish(13)
            return true
        }
        if (getGeoLandscapeBinding() != geoBindingViewModel.selectedId.value) {
            finish(10)
            return true
        }
        return false
    }

    fun onOpenClicked() {
        openOrUnlock()
    }

    /**
     * "author" items are deleted through MelvaDexRepository and "recent" items through
     * ImportedLandscapeRepository; either outcome reaches handleUnlockResult, which hides
     * progress. Other categories throw. Progress is shown before the null check.
     */
    fun requestEdit() {
        onProgressViewVisibilityChanged(true)
        val landscapeItem = landscapeItemState.value ?: return
        val category = landscapeItem.category
        if (category == "author") {
            MelvaDexRepository.deleteLandscape(landscapeItem) { ok ->
                onPurchaseResult(this, ok)
            }
        } else if (category == "recent") {
            ImportedLandscapeRepository.deleteLandscape(landscapeItem) { ok ->
                onAdResult(this, ok)
            }
        } else {
            throw IllegalStateException("Not implemented")
        }
    }

    fun cancelLoad() {
        cancelManifestLoad()
    }


    /**
     * 268435456 opens the editor directly here, whereas the menu path first checks for an
     * auto-masked sky.
     */
    fun onSecondaryAction(id: Int) {
        val landscapeItem = landscapeItemState.value ?: return
        when (id) {
            16777216 -> {
                actions.clearRemoteCache(landscapeItem)
            }

            268435456 -> {
                actions.openEditor(landscapeItem)
            }
        }
    }

    fun onValdeRoResult(result: ValdeRoResult) {
        actions.onValdeRoResult(result)
    }

    fun onEnable() {
        updateButtons()
    }

    /**
     * index is a position in the rebuilt children list, matching PropertyItem.index; the cast
     * throws if that child is not a checkbox. The value is written through its repo, then
     * YoModel.options.apply() is called.
     */
    fun onPropertyChanged(index: Int, value: Boolean) {
        val ui = createPropertiesUi() ?: return
        val checkBox = ui.children[index] as LandscapeCheckBox
        val repo = checkNotNull(checkBox.repo)
        repo.b = value
        YoModel.options.apply()
        Log.info(TAG, "onLandscapePropertyChanged: ${checkBox.id} -> $value")
    }

    /**
     * Unlock is requested only when the license is free, the item is premium and landscape locking
     * is enabled; otherwise the card finishes with code 10.
     */
    fun openOrUnlock() {
        val licenseManager = YoModel.licenseManager
        val landscapeItem = landscapeItemState.value ?: throw IllegalStateException("landscapeItem.value is null")
        if (licenseManager.isFree() && landscapeItem.isPremium && YoModel.isLandscapeLockingEnabled) {
            onUnlockRequested?.invoke()
        } else {
            finishWithResult()
        }
    }

    fun onRewardedVideoFinish(result: RewardedVideoResult) {
        Log.print("onRewardedVideoFinish(), result=${result.id}")
        // Result ids 6, 2 and 5 are ignored: no trial update and no finish. Any other id updates
        // trial mode and finishes, marking the landscape unlocked when the ad was watched.
        if (result.id != 6 && result.id != 2 && result.id != 5) {
            LandscapeInfoRewardUtil.updateTrialModeAfterRewardedVideo(requireLandscapeInfo(), result.wasAdWatched())
            finishWithResult(result.wasAdWatched())
        }

    }

    /**
     * Finishes with code 14, and surprise_id is added on top of args.
     */
    fun openSurprise(id: String) {
        val finishResult = Container()
        finishResult.putString("surprise_id", id)
        finish(14, finishResult)
    }

    private fun requireLandscapeInfo(): LandscapeInfo {
        return checkNotNull(landscapeItemState.value?.info)
    }

    fun onPlayClicked() {
        openOrUnlock()
    }

    fun onLockClicked() {
        openOrUnlock()
    }

    /**
     * Must be the first call. For native ids without a manifest the method returns early, so the
     * geo binding selection and the edit listeners below are not set up.
     */
    fun onViewCreated(args: Container) {
        this.args = args
        val itemSerialized = args.requireString("item")
        val parsedItem = LandscapeViewItem.fromJson(JsonHelper.parseElement(itemSerialized))
        parsedItem.info = LandscapeInfoCollection.getOrNull(parsedItem.landscapeId)
        landscapeItemState.set(parsedItem)
        // Reads the value back from state; the throw names the raw JSON.
        val landscapeItem = landscapeItemState.value ?: throw IllegalStateException("landscapeItem.value is null unexpectedly, itemString=$itemSerialized")
        Log.info(TAG, "onViewCreated: $landscapeItem")
        updateFlags()
        val info = landscapeItem.info
        if (info == null || !info.hasManifest) {
            // native landscapes have no manifest to load
            if (LandscapeInfo.isNative(landscapeItem.landscapeId)) {
                return
            }
            loadLandscapeInfo()
        }
        if (isGeoLocation) {
            geoBindingViewModel.selectedId.set(getGeoLandscapeBinding())
        }
        actions.onEditRequest.add { e -> handleEditLandscape(this, e) }
        actions.onEditFinish.add { e -> handleEditResult(this, e) }
    }

    /**
     * Example: an author item that is the landscape selected for this location, whose manifest has
     * surprise entries, with share and delete available, a non-Yla id and wantSky, gets actions 2,
     * 16 (second argument false), 4096, 1048576, 268435456, 65536 and 1.
     */
    private fun updateFlags() {
        val landscapeItem = landscapeItemState.value ?: return
        val melvaDex = landscapeItem.category == "author"
        val recentLandscape = landscapeItem.category == "recent"
        val state = ActionModeState(true)

        // The surprise action is offered only when this landscape is the one resolved for the
        // card's location.
        val selectedLandscapeId = YoModel.landscapeManager.resolveLandscapeIdForLocationId(locationId)
        if (selectedLandscapeId == landscapeItem.landscapeId) {
            val info = LandscapeInfoCollection.getOrNull(selectedLandscapeId)
            if (info != null) {
                val manifest = if (info.hasManifest) info.manifest else null
                if (manifest != null) {
                    val surpriseMenuUi = manifest.surpriseMenuUi
                    if (surpriseMenuUi != null && surpriseMenuUi.children.isNotEmpty()) {
                        state.addAction(2, true)
                    }
                }
            }
        }
        if (YoModel.isShareAvailable) {
            state.addAction(16, !melvaDex)
        }
        if ((recentLandscape || melvaDex) && BuildFlags.isDeleteAvailable()) {
            state.addAction(4096, true)
        }
        if (melvaDex && !LandscapeInfo.isYlaUrl(landscapeItem.landscapeId)) {
            val info = landscapeItem.info
            if (info != null && info.hasManifest && info.defaultView.manifest.wantSky) {
                state.addAction(1048576)
            }
            state.addAction(268435456, true)
            state.addAction(65536)
            state.addAction(1)
        }
        switchState.set(state)
    }

    fun onResume() {
        updateButtons()
    }



    /**
     * Throws when no item is set; with showTitle set but no title, it falls back to "Landscape".
     */
    val title get() = checkNotNull(landscapeItemState.value).let {
        when {
            it.showTitle -> it.title ?: Localizer.get("Landscape")
            it.category == "random" -> Localizer.get("Random landscape")
            else -> Localizer.get("Landscape")
        }
    }

    /**
     * position counts every child, including skipped development controls and non-checkbox
     * controls. Example: children [development checkbox, checkbox] in a non-development build give
     * one item with index 1.
     */
    fun getPropertyItems(): List<PropertyItem> {
        val properties = createPropertiesUi() ?: return emptyList()
        val out = ArrayList<PropertyItem>()
        var i = 0
        for (control in properties.children) {
            val position = i
            if (control.development && !DebugFlags.isDevelopment) {
                i++
                continue
            }
            i++
            if (control is LandscapeCheckBox) {
                val item = PropertyItem()
                val checkBox = control as LandscapeCheckBox
                val repo = checkNotNull(checkBox.repo)
                item.isChecked = repo.b
                item.index = position
                item.label = Localizer.get(checkBox.label)
                out.add(item)
            }
        }
        return out
    }

    /**
     * Clears dialog observers and the nullable callbacks, disposes actions, which carry the edit
     * listeners, and cancels any load; the lateinit callbacks keep their values.
     */
    override fun onDispose() {
        deleteRequest.removeAll()
        confirmDialog.removeAll()
        actions.dispose()
        cancelManifestLoad()
        onUnlockRequested = null
        onManifestLoaded = null
    }

    /**
     * Keeps no state of its own; every read and write goes straight to GeneralOptions.
     */
    private class PhotoWaterRepo : BooleanRepo {
        override var b: Boolean
            get() = GeneralOptions.toShowWaterInPhotoLandscapes
            set(v) {
                GeneralOptions.toShowWaterInPhotoLandscapes = v
            }

    }
    private class PhotoIceRepo : BooleanRepo {
        override var b: Boolean
            get() = GeneralOptions.toShowIceInPhotoLandscapes
            set(v) {
                GeneralOptions.toShowIceInPhotoLandscapes = v
            }

    }

}

/**
 * Prefix for every log line written by this view model.
 */
private const val TAG = "LandscapeOrganizer::CalreNoViewModel"
