/*
 * Builds and shows a debug menu dialog for the main fragment, and maps each list choice to an
 * action: opening screens or guides, clearing caches, resetting license state, dumping diagnostics
 * to the log, or editing server names. The dialog is created lazily on the first show() and cached
 * in menuDialog, so the item list built by the fragment-scoped DebugMenuModel is fixed at that
 * point. Work that reads the GL view or the model options is posted to the host controller's GL
 * thread. Server names typed into a second dialog are stored in DebugOptions, and an empty entry
 * clears the override.
 */
package app.main

import android.content.Intent
import yo.host.ui.options.DebugSettingsActivity as DebugScreen
import app.guide2.SwipeTutorialGuide
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ListView
import android.widget.Toast
import androidx.lifecycle.ViewModelProviders
import app.host.MenuAdapter as DebugMenuAdapter
import app.host.DebugMenuModel
import app.host.NamedItem as SimpleMenuItem
import app.host2.AndroidHostController
import app.host3.Host
import core.AppHolder
import app.log.Logger
import diagnostics.MemoryReport
import files.FileUtils
import i18n.Localizer
import core.Log
import build.BuildFlags
import device.DeviceInfo
import rs.lib.mp.pixi.SpriteTreeDumper
import ui.Attrs
import res.Layouts
import yo.app.R
import yo.host.worker.CheckShowcaseVersionWorker
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.options.DebugOptions
import yo.lib.mp.model.server.YoServer
import yo.tv.TvFragment
import java.io.File

/**
 * Debug menu dialog and its actions.
 */
class DebugDialogController(private val host: OverflowMenuController) {
    /**
     * Kept after the first show() so later calls reuse the same dialog and click listener instead
     * of inflating the layout again.
     */
    private var menuDialog: AlertDialog? = null
    /**
     * Obtained through ViewModelProviders for the main fragment, so every request for
     * DebugMenuModel on that fragment gets the same instance.
     */
    private val model: DebugMenuModel = ViewModelProviders.of(host.mainFragment).get(DebugMenuModel::class.java)

    /**
     * Deletes the landscape cache directory, then the "appdata" folders under the app's files
     * directory and under the storage directory from BuildFlags; only the first result is logged,
     * and the toast is shown whether or not any delete succeeded.
     */
    private fun cleanLandscapeCache() {
        val context = AppHolder.instance().context
        val dir = File(LandscapeServer.getCachePath())
        val result = FileUtils.deleteDirectory(dir)
        Logger.log("cleanLandscapeCache(), after deleteDirectory(), dir=$dir, result=$result")
        FileUtils.deleteDirectory(File(context.filesDir, "appdata"))
        FileUtils.deleteDirectory(File(BuildFlags.getStorageDir(context), "appdata"))
        Toast.makeText(getActivity(), "Cache cleaned", Toast.LENGTH_SHORT).show()
    }

    /**
     * Inflates the debug layout, fills its ListView from the model's items and wires the click
     * handling; the returned dialog is not shown here.
     */
    private fun createDialog(): AlertDialog {
        val context = host.mainFragment.requireContext()
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(Layouts.debugDialog, null)
        // Must run before the adapter is built, because the adapter gets a one-time array copy of
        // model.items and does not see later changes.
        model.buildItems()
        val builder = AlertDialog.Builder(context)
        builder.setView(view)
        val dialog = builder.create()
        val fragment = host.mainFragment
        val listView = view.findViewById<View>(R.id.list) as ListView
        listView.adapter = DebugMenuAdapter(context, Layouts.debugDialogItem, Attrs.text, model.items.toTypedArray())
        listView.onItemClickListener = object : AdapterView.OnItemClickListener {
            private fun dumpMemory() {
                // Requests a collection first so the memory report is taken after garbage is
                // cleared where possible; System.gc is only a hint.
                System.gc()
                Logger.log(MemoryReport.build())
            }

            private fun dumpOptions() {
                // Posted rather than run inline, so the options are read on the host controller's
                // GL thread.
                getHostController().glThreadController.post {
                    Logger.log(YoModel.options.toString())
                }
            }

            private fun dumpSpriteTree() {
                // Both reading the stage of the GL view and dumping the sprite tree happen inside
                // the posted block on the GL thread.
                getHostController().glThreadController.post {
                    val dumper = SpriteTreeDumper
                    val root = getHostController().glView.stage
                    Logger.log(dumper.dump(root))
                }
            }

            override fun onItemClick(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
                // The adapter returns the SimpleMenuItem at the clicked position, and its itemId
                // selects the action below.
                val item = listView.adapter.getItem(position) as SimpleMenuItem
                val itemId = item.itemId
                // The server and debug-screen ids are tested with separate ifs before the when;
                // each one dismisses the menu after starting its follow-up dialog or activity.
                if (itemId == DebugMenuModel.ID_YO_SERVER) {
                    showServerNameDialog(DebugMenuModel.ID_YO_SERVER, "yoserver URL")
                    dialog.dismiss()
                }
                if (itemId == DebugMenuModel.ID_MAP_SERVER) {
                    showServerNameDialog(DebugMenuModel.ID_MAP_SERVER, "Map server URL")
                    dialog.dismiss()
                }
                if (itemId == DebugMenuModel.ID_DEBUG_SCREEN) {
                    host.activity.startActivity(Intent(host.activity, DebugScreen::class.java))
                    dialog.dismiss()
                }
                // Starting the guide and dismissing the menu both happen later inside the posted
                // block, not during this click.
                if (itemId == "timeSwipeTutorial") {
                    getHostController().glThreadController.post {
                        getHostController().guideHost.let { it.startGuide2(SwipeTutorialGuide(it)) }
                        dialog.dismiss()
                    }
                }
                // Branches that call dismiss close the menu after acting; the organizer, crash, gc
                // and dump items leave it open.
                when (itemId) {
                    "newLandscapesGuide" -> {
                        dialog.dismiss()
                        // The guide opens only when the fragment is a MainFragment; otherwise the
                        // menu just closes.
                        if (fragment is MainFragment) {
                            fragment.testController.openGuide()
                        }
                    }
                    "cleanLandscapeCache" -> {
                        cleanLandscapeCache()
                        dialog.dismiss()
                    }
                    "oldLandscapeOrganizer" -> {
                        (fragment as TvFragment).openLandscapeOrganizer(null)
                    }
                    "testCrash" -> throw IllegalStateException("test-crash")
                    "rainNotification" -> {
                        Host.shared.rainNotificationController.showNow()
                        dialog.dismiss()
                    }
                    "gc" -> Runtime.getRuntime().gc()
                    "valreFenNotification" -> {
                        Host.shared.valreFenNotificationController.requestManualCheck()
                        dialog.dismiss()
                    }
                    // rootDomainKey is a model constant rather than a literal, so this branch
                    // matches whatever value the model defines.
                    DebugMenuModel.rootDomainKey -> {
                        ServerChooserDialog.show(host.activity)
                        dialog.dismiss()
                    }
                    "test2" -> {
                        fragment.testController.show()
                        dialog.dismiss()
                    }
                    "dumpMemory" -> dumpMemory()
                    "checkShowcaseUpdates" -> {
                        // Schedules the showcase check with a 1000 ms delay instead of running it
                        // during the click.
                        CheckShowcaseVersionWorker.enqueueDelayed(1000L, Host.shared.context)
                        dialog.dismiss()
                    }
                    "discardUnlimited" -> {
                        discardUnlimited()
                        dialog.dismiss()
                    }
                    "dumpDeviceInfo" -> Log.info(DeviceInfo.describe())
                    "dumpSpriteTree" -> dumpSpriteTree()
                    "dumpOptions" -> dumpOptions()
                    else -> {
                    }
                }
            }
        }
        return dialog
    }

    /**
     * Clears the unlimited and people-unlock flags and discards any trial; checkNotNull throws
     * IllegalStateException if the license manager has no billing model.
     */
    private fun discardUnlimited() {
        val licenseManager = YoModel.licenseManager
        val billingModel = checkNotNull(licenseManager.billingModel)
        if (billingModel.isUnlimitedSubscribed) {
            billingModel.isUnlimitedSubscribed = false
        }
        if (billingModel.isUnlockedForPeople) {
            billingModel.isUnlockedForPeople = false
        }
        if (licenseManager.isTrial()) {
            licenseManager.discardTrial()
        }
    }

    /**
     * Shows a text dialog prefilled with the current name for the given server id; OK hands the
     * text to saveServerName, and Cancel leaves the settings unchanged.
     */
    private fun showServerNameDialog(id: String, title: String) {
        val builder = AlertDialog.Builder(getActivity())
        builder.setTitle(title)
        val input = EditText(getActivity())
        input.inputType = InputType.TYPE_CLASS_TEXT
        var serverName: String?
        if (id == DebugMenuModel.ID_YO_SERVER) {
            // A stored override wins; otherwise the name YoServer currently uses is shown.
            serverName = DebugOptions.yoServerName
            if (serverName == null) {
                serverName = YoServer.getServerName()
            }
        } else {
            // Only the two server ids are accepted; any other id throws before a dialog is built.
            if (id != DebugMenuModel.ID_MAP_SERVER) {
                throw IllegalStateException("Unexpected id=$id")
            }
            serverName = DebugOptions.mapServerName
            if (serverName == null) {
                var url = YoModel.remoteConfig.forecaRadarBaseUrl
                val schemeEnd = url.indexOf("://")
                if (schemeEnd != -1) {
                    url = url.substring(schemeEnd + 3)
                }
                // Keep only the host part before the root domain
                val domainStart = url.indexOf("." + YoModel.rootDomain)
                if (domainStart != -1) {
                    url = url.substring(0, domainStart)
                }
                serverName = url
            }
        }
        input.setText(serverName)
        builder.setView(input)
        // The raw text is passed on; turning an empty entry into null happens in saveServerName.
        builder.setPositiveButton("OK") { _, _ -> saveServerName(id, input.text.toString()) }
        builder.setNegativeButton(Localizer.translate("Cancel")) { dialog, _ -> dialog.cancel() }
        val dialog: Dialog = builder.create()
        // checkNotNull throws if the dialog has no window; the soft input mode is set before
        // show() so the keyboard is asked to be visible when the dialog appears.
        val window = checkNotNull(dialog.window)
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        dialog.show()
        // The listener is installed before requestFocus, so the focus gained below already
        // triggers it; showing or hiding the keyboard is posted to the view's queue.
        input.setOnFocusChangeListener { view, hasFocus ->
            view.post {
                val manager = getActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                if (hasFocus) {
                    manager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
                } else {
                    manager.hideSoftInputFromWindow(view.windowToken, 0)
                }
            }
        }
        input.requestFocus()
    }

    private fun getActivity(): Activity {
        return getHostController().activity
    }

    /**
     * An empty entry becomes null, which clears the override; for the yo server, YoServer then
     * gets "android1" instead.
     */
    private fun saveServerName(id: String, value: String) {
        var name: String? = value
        if ("" == name) {
            name = null
        }
        if (id == DebugMenuModel.ID_YO_SERVER) {
            DebugOptions.yoServerName = name
            YoServer.setServerName(name ?: "android1")
        } else if (id == DebugMenuModel.ID_MAP_SERVER) {
            DebugOptions.mapServerName = name
        }
    }

    fun getHostController(): AndroidHostController {
        return host.mainFragment.hostController
    }

    /**
     * Creates the dialog only on the first call and shows the cached one after that.
     */
    fun show() {
        var dialog = menuDialog
        if (dialog == null) {
            dialog = createDialog()
            menuDialog = dialog
        }
        dialog.show()
    }
}
