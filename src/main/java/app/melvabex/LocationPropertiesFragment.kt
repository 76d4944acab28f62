/*
 * Shows and edits the properties of one location: landscape, season override, home or
 * current-location mode, info text and weather. The fragment draws view-model state and passes
 * user actions back to the view model. createView inflates the layout and subscribes one handler
 * to each view-model stream, and each handler redraws one section or opens a dialog, picker or
 * permission request. Switch changes, menu items, dialog buttons and the landscape picker result
 * are sent to view-model methods, and a result event from the view model ends the screen with an
 * intent of extras. Call order matters: the view model is obtained in onCreate before createView
 * observes it, and rootView is set in createView before onViewCreated and the section updaters use
 * it.
 */
package app.melvabex

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProviders
import build.BuildFlags
import androidutil.ToastDuration
import app.host.BackHandlingFragment
import commonui.TextInputDialogBuilder
import core.DebugFlags
import core.Log
import app.log.Logger
import uievent.UiEvent
import ui.DialogState
import events.PermissionEvent
import events.ToastEvent
import i18n.Localizer
import platform.IntentFactory
import yo.app.R
import locationstate.HomeSection
import locationstate.InfoState
import locationstate.LocationMenu
import app.melvabex.LocationPropertiesViewModel
import locationstate.SeasonInfo
import permissions.LocationPermissions
import landscape.storage.StorageHelper
import landscape.storage.StoragePermission
import permissionui.PermissionContext
import permissionui.PermissionRequester
import viewutil.TextViewUtil
import yo.lib.mp.model.location.climate.SeasonMap
import yo.ui.view.YoSwitch

/**
 * Keeps no screen state of its own beyond the inflated root, the permission helper and the tracked
 * rename dialog, so everything shown is pulled from the view model.
 */
class LocationPropertiesFragment : BackHandlingFragment() {
    /**
     * Created in init, so it exists before any permission event or permission result callback can
     * arrive.
     */
    private lateinit var permissionRequester: PermissionRequester
    private lateinit var rootView: ViewGroup
    private lateinit var viewModel: LocationPropertiesViewModel
    /**
     * Only the rename dialog is stored here, so that onStop can dismiss it; the other dialogs are
     * shown without a reference.
     */
    private var dialog: AlertDialog? = null

    init {
        logTag = "LocationPropertiesFragment"
        permissionRequester = PermissionRequester(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // ViewModelProviders scopes the view model to this fragment. It must be assigned here
        // because createView observes it.
        viewModel = ViewModelProviders.of(this).get(LocationPropertiesViewModel::class.java)
        val activity = requireActivity()
        // The storage policy from StorageHelper goes to the view model together with the activity,
        // inside the permission context.
        viewModel.setup(PermissionContext(activity, StorageHelper.storagePolicy))
        setOptionsMenuEnabled(true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The advanced block is visible only when DebugFlags.showAdvanced is set; otherwise it is
        // GONE and takes no space in the layout.
        rootView.findViewById<View>(R.id.advanced)!!.visibility = if (DebugFlags.showAdvanced) View.VISIBLE else View.GONE
        (rootView.findViewById<View>(R.id.advanced_cb) as TextView).setText(Localizer.translate("Advanced"))
        val arguments = getArguments()
        // Without arguments, initialize is not called, so the sections show only what the view
        // model's streams already hold.
        if (arguments != null) {
            val argument = LocationArguments.fromBundle(arguments)
            viewModel.initialize(argument)
            return
        }
    }

    override fun handleBack(): Boolean {
        // Back is always reported as handled. Whether the screen closes depends only on what the
        // view model does in response.
        viewModel.handleBack()
        return true
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val inflate = inflater.inflate(R.layout.location_properties_fragment, container, false)
        // Stored before the observers below are attached, because their handlers look up views
        // through rootView.
        rootView = inflate as ViewGroup
        val appCompatActivity = getActivity() as AppCompatActivity
        val toolbar = rootView.findViewById<View>(R.id.toolbar) as Toolbar
        appCompatActivity.setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener { v: View ->
            this.onNavigationClicked(v)
        }
        val actionBar = appCompatActivity.supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
        // Each observe call connects one view-model stream to one handler, and rootView is already
        // set when the handlers run.
        viewModel.getLandscapeId().observe { s: String ->
            this.onLandscapeIdSelected(s)
        }
        viewModel.getHomeSection().observe { homeSection: HomeSection ->
            this.onHomeSectionChanged(homeSection)
        }
        viewModel.getActivityEvents().observe { actionEvent: UiEvent ->
            this.handleActionEvent(actionEvent)
        }
        viewModel.getToasts().observe { toastEvent: ToastEvent ->
            this.showToast(appCompatActivity, toastEvent)
        }
        viewModel.getPermissionEvents().observe { it: PermissionEvent ->
            this.forwardPermissionResult(it)
        }
        viewModel.getDialogStates().observe { it: DialogState ->
            this.showRestrictedDialogEvent(it)
        }
        viewModel.getResultEvents().observe { it: LocationResult ->
            this.onResultReceived(it)
        }
        // The handler ignores the menu state it receives; onCreateOptionsMenu reads the current
        // value from the view model instead.
        viewModel.getMenuState().observe { it: LocationMenu ->
            this.onLocationsChanged(it)
        }
        viewModel.getRenameEvents().observe { it: String ->
            this.onRenameRequested(it)
        }
        viewModel.getLandscapeName().observe { it: String ->
            this.onLandscapeNameChanged(it)
        }
        viewModel.getSeasonInfo().observe { seasonInfo: SeasonInfo ->
            this.onSeasonInfoChanged(seasonInfo)
        }
        viewModel.getSeasonIndex().observe { it: Int ->
            this.onSeasonIndexChanged(it)
        }
        viewModel.getSeasonOverrideRequests().observe { it: String ->
            this.onSeasonOverrideRequested(it)
        }
        viewModel.getLocations().observe { list: List<*> ->
            this.onLocationListChanged(list)
        }
        viewModel.getInfoState().observe { it: InfoState ->
            this.onInfoChanged(it)
        }
        return rootView
    }


    private fun onNavigationClicked(v: View) {
        handleBack()
    }

    private fun onLandscapeIdSelected(landscapeId: String) {
        setLandscapeId(landscapeId)
    }

    private fun handleActionEvent(event: UiEvent) {
        val actionId = event.id
        // Only event ids 11 and 12 lead to an action; any other id is ignored.
        if (actionId == 11) {
            BuildFlags.restart(requireActivity())
        } else if (actionId == 12) {
            launchLandscapePicker()
        }
    }

    private fun showToast(appCompatActivity: AppCompatActivity, toastEvent: ToastEvent) {
        val toast = Toast.makeText(appCompatActivity, toastEvent.text, ToastDuration.of(toastEvent.duration))
        toast.show()
    }

    private fun forwardPermissionResult(event: PermissionEvent) {
        requestLocationPermission(event)
    }

    private fun showRestrictedDialogEvent(ignored: DialogState) {
        showLocationRestrictedDialog()
    }

    private fun onResultReceived(result: LocationResult) {
        returnResult(result)
    }

    private fun onLocationsChanged(menu: LocationMenu) {
        refreshOptionsMenu()
    }

    private fun onRenameRequested(name: String) {
        showRenameDialog(name)
    }

    private fun onLandscapeNameChanged(name: String) {
        updateLandscapeSection(name)
    }

    private fun onSeasonInfoChanged(info: SeasonInfo) {
        updateSeasonSection(info)
    }

    /**
     * The handler ignores its argument, and updateHomeSection reads the stream's current value
     * again.
     */
    private fun onHomeSectionChanged(homeSection: HomeSection) {
        updateHomeSection()
    }

    private fun onSeasonIndexChanged(index: Int) {
        showSeasonPicker(index)
    }

    private fun onSeasonOverrideRequested(name: String) {
        confirmSeasonOverride(name)
    }

    /**
     * The list contents are not used; any change only re-runs updateWeatherFragment, which decides
     * from hasWeather.
     */
    private fun onLocationListChanged(locations: List<*>) {
        updateWeatherFragment()
    }

    private fun onInfoChanged(state: InfoState) {
        updateInfoSection(state)
    }

    private fun launchLandscapePicker() {
        // The picker is opened with the currently selected landscape id.
        val intent = IntentFactory.createLandscapePickerIntent(viewModel.getCurrentLandscapeId())
        // Request code 12 is matched in onActivityResult
        startActivityForResult(intent, 12)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        val tag = logTag
        Log.debug(tag, "onActivityResult: request=" + requestCode + ", result=" + resultCode)
        // -1 is Activity.RESULT_OK, so a cancelled pick is ignored. A missing intent or a missing
        // "selectedLandscapeId" extra returns before super is reached.
        if (requestCode == 12 && resultCode == -1) {
            if (intent == null) return
            val landscapeId = intent.getStringExtra("selectedLandscapeId") ?: return
            viewModel.onLandscapeSelected(landscapeId)
        }
        super.onActivityResult(requestCode, resultCode, intent)
    }

    private fun updateLandscapeSection(name: String) {
        (rootView.findViewById<View>(R.id.landscape_t) as TextView).setText(Localizer.translate("Landscape"))
        (rootView.findViewById<View>(R.id.landscape_value) as TextView).setText(name)
        // The click listener is set again on every name update, and each new one replaces the
        // previous one.
        rootView.findViewById<View>(R.id.landscape_button)!!.setOnClickListener { v: View ->
            this.onLandscapeClicked(v)
        }
    }

    private fun onLandscapeClicked(v: View) {
        viewModel.onLandscapeClicked()
    }

    private fun updateSeasonSection(seasonInfo: SeasonInfo) {
        // The documentation links are shown only when DebugFlags.showSeasonOverride is set.
        rootView.findViewById<View>(R.id.season_doc_links)!!
            .visibility = if (DebugFlags.showSeasonOverride) View.VISIBLE else View.GONE
        val titleView = rootView.findViewById<View>(R.id.season_t) as TextView
        titleView.setText(Localizer.translate("Override current season"))
        titleView.setOnClickListener { v: View ->
            this.onSeasonClicked(v)
        }
        val valueView = rootView.findViewById<View>(R.id.season_value) as TextView
        valueView.setOnClickListener { v: View ->
            this.onSeasonRowClicked(v)
        }
        valueView.setText(seasonInfo.seasonName)
        val switchView = getLocationSwitch()
        // The listener is detached while the checked state is copied from the model, so this
        // change made by code does not call setSeasonOverride and send the value back. The
        // listener is attached again right after.
        switchView.setOnCheckedChangeListener(null)
        switchView.setChecked(seasonInfo.isOverride)
        switchView.setOnCheckedChangeListener { button: CompoundButton?, isChecked: Boolean ->
            this.onOverrideSwitchChanged(button!!, isChecked)
        }
        // The title and value rows are enabled only while an override is active; for example,
        // isOverride false greys out both.
        setSeasonControlsEnabled(seasonInfo.isOverride)
    }

    private fun setSeasonControlsEnabled(enabled: Boolean) {
        rootView.findViewById<View>(R.id.season_t).setEnabled(enabled)
        rootView.findViewById<View>(R.id.season_value).setEnabled(enabled)
    }

    private fun onSeasonClicked(v: View) {
        viewModel.onSeasonClicked()
    }

    private fun onSeasonRowClicked(v: View) {
        viewModel.onSeasonRowClicked()
    }

    private fun onOverrideSwitchChanged(buttonView: CompoundButton, isChecked: Boolean) {
        viewModel.setSeasonOverride(isChecked)
    }

    private fun updateHomeSection() {
        // Reads the stream's current value instead of taking a parameter; checkNotNull throws
        // IllegalStateException if no value has been posted yet.
        val section = checkNotNull(viewModel.getHomeSection().getValue())
        Logger.info(logTag, "updateHomeSection: " + section)
        val sectionRoot = rootView.findViewById<View>(R.id.home_s)
        TextViewUtil.setVisible(sectionRoot, section.isVisible)
        // When the section is hidden, the icon, switch and city are not updated and keep their old
        // contents.
        if (!section.isVisible) return
        (sectionRoot.findViewById<View>(R.id.home_icon) as ImageView).setImageResource(if (section.useCurrentLocation) R.drawable.ic_gps_location else R.drawable.ic_home)
        val switchView = sectionRoot.findViewById<View>(R.id.location_switch) as YoSwitch
        switchView.setText(Localizer.translate("Use current location"))
        // Uses the same detach, set and reattach order as the season switch, so only the user's
        // taps reach setUseCurrentLocation.
        switchView.setOnCheckedChangeListener(null)
        switchView.setChecked(section.useCurrentLocation)
        switchView.setOnCheckedChangeListener { button: CompoundButton?, isChecked: Boolean ->
            this.onHomeSwitchChanged(button!!, isChecked)
        }
        (sectionRoot.findViewById<View>(R.id.home_city) as TextView).setText(section.locationName)
    }

    private fun onHomeSwitchChanged(buttonView: CompoundButton, isChecked: Boolean) {
        viewModel.setUseCurrentLocation(isChecked)
    }

    private fun updateInfoSection(info: InfoState) {
        TextViewUtil.setVisible(rootView.findViewById<View>(R.id.section_1), info.isVisible)
        // The texts are written only while the section is visible; a hidden section keeps its
        // earlier text.
        if (info.isVisible) {
            (rootView.findViewById<View>(R.id.section_1_title_text) as TextView).setText(info.text1)
            (rootView.findViewById<View>(R.id.section_1_text) as TextView).setText(info.text2)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.getItemId()
        // Only these two items are consumed here; every other item goes to the superclass.
        if (id == R.id.set_as_home) {
            viewModel.setAsHome()
            return true
        } else if (item.getItemId() == R.id.rename) {
            viewModel.requestRename()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Cleared first, so a repeated call does not add a second copy of the inflated items.
        menu.clear()
        // Item visibility comes from the latest menu state; for example, renameVisible false hides
        // Rename while Set as Home can still be shown.
        val state = viewModel.getMenuState().getValue()
        inflater.inflate(R.menu.location_properties_menu, menu)
        val renameItem = menu.findItem(R.id.rename)
        renameItem.setTitle(Localizer.translate("Rename"))
        renameItem.setVisible(state.renameVisible)
        val setAsHomeItem = menu.findItem(R.id.set_as_home)
        setAsHomeItem.setTitle(Localizer.translate("Set as Home"))
        setAsHomeItem.setVisible(state.homeVisible)
    }

    private fun requestLocationPermission(event: PermissionEvent) {
        val names = event.permissions
        // Only the first requested name is checked, and it must be StoragePermission.LOCATION. Any
        // other value throws an Error, and an empty list fails at the index lookup.
        if (names[0] != StoragePermission.LOCATION) {
            throw Error("Unsupported permission " + names.get(0))
        }
        // Requests the permission set from LocationPermissions rather than the event's own list,
        // using the event's request code. The callback must be non-null, or checkNotNull throws.
        permissionRequester.request(event.requestCode, LocationPermissions.getRequiredPermissions(), checkNotNull(event.callback))
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Only request codes that the requester recognises are consumed here; all others go to the
        // default handling.
        if (permissionRequester.handles(requestCode)) {
            permissionRequester.handleResult(requestCode, permissions, grantResults)
            return
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    private fun returnResult(result: LocationResult) {
        val resultIntent = Intent()
        // The three extras carry the location id and the changed and renamed flags back to the
        // caller, and finishWithResult passes -1, which is Activity.RESULT_OK.
        resultIntent.putExtra("extra_location_id", result.locationId)
        resultIntent.putExtra("exta_location_changed", result.locationChanged)
        resultIntent.putExtra("extra_location_renamed", result.locationRenamed)
        Logger.info(logTag, "onResult: " + result)
        finishWithResult(-1, resultIntent)
    }

    private fun showLocationRestrictedDialog() {
        val activity = getActivity()
        val builder = AlertDialog.Builder(activity)
        builder.setMessage(
            Localizer.translate("Location access restricted for YoWindow.") + " " + Localizer.translate(
                "Enable location access in YoWindow system settings."
            )
        )
        // The one positive button opens the app settings intent from BuildFlags. There is no
        // negative button, so the dialog can otherwise only be cancelled.
        builder.setPositiveButton(Localizer.format("Open {0}", Localizer.appName())) { di: DialogInterface, i: Int -> this.openAppSettings(di, i) }
        builder.create().show()
    }

    private fun openAppSettings(di: DialogInterface, i: Int) {
        val context = requireContext()
        startActivity(BuildFlags.getAppSettingsIntent(context))
    }

    private fun showRenameDialog(name: String) {
        val activity = requireActivity()
        val builder = TextInputDialogBuilder(activity)
        // Cancel clears the stored reference, while confirm sends the typed text to the view model
        // and leaves the reference in place.
        builder.onCancel = { clearDialogReference() }
        builder.onConfirm = { text: String -> this.renameLocation(text) }
        // The current name is passed in as the text already filled into the input field.
        val dialog = builder.buildDialog(Localizer.translate("Rename"), Localizer.translate("Name"), name, 1)
        this.dialog = dialog
        this.dialog?.show()
    }

    private fun clearDialogReference() {
        dialog = null
    }

    private fun renameLocation(text: String) {
        viewModel.rename(text)
    }

    private fun confirmSeasonOverride(seasonName: String) {
        val title = Localizer.translate("Warning").uppercase()
        val message = Localizer.format("Do you really want to override the season for {0}?", seasonName)
        val builder = AlertDialog.Builder(getActivity())
        builder.setMessage(message)
        builder.setTitle(title)
        // OK passes the confirmation to the view model. Cancel calls cancel on the dialog, so it
        // runs the same cancel listener as back or an outside tap, which unchecks the season
        // switch.
        builder.setPositiveButton("OK") { d: DialogInterface, i: Int -> this.onSeasonOverrideConfirmed(d, i) }
        builder.setNegativeButton(Localizer.translate("Cancel")) { d: DialogInterface, i: Int -> this.cancelDialog(d, i) }
        builder.setOnCancelListener { d: DialogInterface -> this.resetOverrideSwitchOnCancel(d) }
        builder.create().show()
    }

    private fun onSeasonOverrideConfirmed(d: DialogInterface, i: Int) {
        viewModel.onSeasonOverrideConfirmed()
    }

    private fun cancelDialog(d: DialogInterface, i: Int) {
        d.cancel()
    }

    private fun resetOverrideSwitchOnCancel(d: DialogInterface) {
        // Because the switch listener is attached, unchecking the switch here also calls
        // setSeasonOverride(false), but only if the switch was checked before.
        getLocationSwitch().setChecked(false)
    }

    private fun showSeasonPicker(selectedIndex: Int) {
        // The array is sized from SEASON_NAMES, and row i is labelled with the name of SEASONS[i],
        // so the order of the list follows SEASONS.
        val seasonNames = arrayOfNulls<CharSequence>(SeasonMap.SEASON_NAMES.size)
        var i = 0
        val n = seasonNames.size
        while (i < n) {
            val nameKey = SeasonMap.SEASON_NAMES[SeasonMap.SEASONS[i]] ?: ""
            seasonNames[i] = Localizer.translate(nameKey)
            i++
        }
        val builder = AlertDialog.Builder(getActivity())
        builder.setTitle(Localizer.translate("Override current season"))
        // selectedIndex marks the row chosen in advance, and the tapped position is passed to
        // onSeasonPicked as which.
        builder.setSingleChoiceItems(seasonNames, selectedIndex) { d: DialogInterface, item: Int -> this.onSeasonPicked(d, item) }
        builder.setOnCancelListener { d: DialogInterface -> this.resetSeasonSwitchOnCancel(d) }
        builder.create().show()
    }

    private fun onSeasonPicked(dialog: DialogInterface, which: Int) {
        // Dismissed by hand, because a single-choice dialog stays open after a tap; the view model
        // is called afterwards.
        dialog.dismiss()
        // The list position is passed unchanged; for example, tapping the third row sends 2.
        viewModel.selectSeason(which)
    }

    private fun resetSeasonSwitchOnCancel(d: DialogInterface) {
        // Closing the picker without a choice unchecks the override switch, and through its
        // listener this turns the override off.
        getLocationSwitch().setChecked(false)
    }

    private fun getLocationSwitch(): SwitchCompat {
        return rootView.findViewById<View>(R.id.season_switch) as SwitchCompat
    }

    private fun updateWeatherFragment() {
        // The weather child is rebuilt on every call. Without weather, the title is hidden and any
        // existing child is removed; with weather, a new fragment replaces the old one.
        val hasWeather = viewModel.hasWeather()
        val weatherTitleView = rootView.findViewById<View>(R.id.weather_title) as TextView
        TextViewUtil.setVisible(weatherTitleView, hasWeather)
        if (!hasWeather) {
            val weatherFragment = childFragmentManager.findFragmentById(R.id.weatherInfo)
            if (weatherFragment != null) {
                childFragmentManager.beginTransaction().remove(weatherFragment).commit()
            }
            return
        }
        weatherTitleView.setText(Localizer.translate("Weather"))
        val fragment = WeatherFragments.create(viewModel.getLocationId())
        // Gives the child this fragment's own arguments bundle, so it can see the landscape id
        // stored by setLandscapeId.
        fragment.setArguments(getArguments())
        childFragmentManager.beginTransaction().replace(R.id.weatherInfo, fragment).commit()
    }

    override fun onStop() {
        // Only the tracked rename dialog is dismissed when the fragment stops.
        if (dialog != null) {
            dialog!!.dismiss()
        }
        super.onStop()
    }

    override fun onDestroyView() {
        // Called when the view is destroyed, although the view model itself can live longer than
        // the view.
        viewModel.release()
        super.onDestroyView()
    }

    /**
     * The location's landscape is kept in the arguments, which the weather part is given too.
     */
    private fun setLandscapeId(landscapeId: String) {
        // requireArguments throws IllegalStateException if the fragment has no arguments;
        // otherwise the value is written into the existing bundle.
        requireArguments().putString("landscapeId", landscapeId)
    }
}
