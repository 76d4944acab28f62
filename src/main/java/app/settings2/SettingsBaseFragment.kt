/*
 * Builds a preference screen from an XML resource and binds each item of a SettingsScreen model to
 * the preference with the same key. onSettingsCreate inflates the resource, starts the model and
 * binds the items, and onResume refreshes the model and binds them again. onPause pauses the
 * model, and onDestroy removes the listeners. A switch writes straight into its model value. A
 * list preference gets an ItemListener that rebinds it when the model value changes, and the
 * suppressed flag stops it from rebinding during the list's own write.
 */
package app.settings2

import android.os.Bundle
import android.view.View.SYSTEM_UI_FLAG_IMMERSIVE
import androidx.preference.Preference
import androidx.preference.SwitchPreferenceCompat
import app.preference.BooleanPreference
import app.preference.PreferenceGroup2
import app.preference.Preference2
import app.preference.SelectPreference
import app.preference.TitledPreference
import app.settings.SettingsScreen
import rs.lib.mp.event.ObjectEventListener
import yo.host.ui.options.CustomListPreference
import yo.lib.mp.model.YoModel

abstract class SettingsBaseFragment(private val prefResId: Int) : BasePreferenceFragment() {
    abstract fun createSettingsModel(): SettingsScreen

    /**
     * Created on first use, which is onSettingsCreate or bindItems, and kept for this fragment
     * instance.
     */
    val model by lazy { createSettingsModel() }
    /**
     * Holds one listener per bound select item; cleared before every rebind so that listeners do
     * not pile up on the model.
     */
    private val itemListeners = ArrayList<ItemBinding>()


    private fun clearListeners() {
        itemListeners.forEach { it.unsubscribe() }
        itemListeners.clear()
    }

    private fun pauseModel() {
        model.pause()
    }

    private fun bindListPreference(pref: CustomListPreference, item: SelectPreference) {
        pref.setTitle(item.title)
        pref.setDialogTitle(item.title)
        // Labels come from the map's values and entry values from its keys, both in the map's
        // iteration order, so their positions pair up.
        pref.setEntries(item.values.values.map { it.toString() }.toTypedArray())
        pref.setEntryValues(item.values.keys.map { it.toString() }.toTypedArray())
        val value = item.valueEvent.value
        pref.setValue(value)
        selectListValue(pref, value)
    }

    private fun selectListValue(pref: CustomListPreference, value: String?) {
        // Example: with keys "a","b", labels "A","B" and value "b", the index is 1 and the summary
        // becomes "B"; a null or unknown value leaves the summary as it was.
        val index = listOf(*pref.getEntryValues()).indexOf(value)
        if (index != -1) pref.setSummary(pref.getEntries()[index])
    }

    inner class ItemListener(val item: Preference2, val preference: Preference) : ItemBinding(item) {
        // Set while the preference itself writes the value, so the change is not bound back
        var suppressed = false

        override fun unsubscribe() {
            (item as SelectPreference).valueEvent.removeListener(this)
        }

        override fun onEvent(e: Any?) {
            onModelChanged(e as String?)
        }

        fun onModelChanged(it: String?) {
            if (suppressed) return
            bindListPreference(preference as CustomListPreference, item as SelectPreference)

        }
    }

    abstract inner class ItemBinding(item: Preference2) : ObjectEventListener<Any?> {
        abstract fun unsubscribe()
    }

    private fun bindItem(item: Preference2) {
        // Every model item needs a preference with the same key in the inflated resource;
        // otherwise binding throws.
        val pref = findPreference<Preference>(item.id) ?: throw IllegalStateException("pref missing id=${item.id}")
        pref.setIconSpaceReserved(item.isEnabled)
        pref.setVisible(item.isVisible)
        if (item is TitledPreference) {
            pref.setTitle(item.title)
            pref.setSummary(item.summary)
            // Clicks reach this fragment only for editable items.
            pref.setOnPreferenceClickListener(if (item.isEditable) this else null)
        }

        if (item is BooleanPreference) {
            val booleanPreference = pref as SwitchPreferenceCompat
            booleanPreference.setChecked(item.valueEvent.value)
            booleanPreference.setOnPreferenceChangeListener { _, value ->
                item.valueEvent.value = value as Boolean
                // Returns whether the model kept the value; if valueEvent altered it, false leaves
                // the switch unchanged.
                item.valueEvent.value == value
            }
        } else if (item is SelectPreference) {
            val pref = pref as CustomListPreference
            val value = item.valueEvent.value
            pref.setValue(value)
            bindListPreference(pref, item)
            val itemListener = ItemListener(item, pref)
            item.valueEvent.addListener(itemListener)
            itemListeners.add(itemListener)
            pref.setOnPreferenceChangeListener { _, value ->
                itemListener.suppressed = true
                item.valueEvent.value = value as String
                itemListener.suppressed = false
                selectListValue(pref, item.valueEvent.value)
                true
            }
        }

        onBindItem(pref, item)
    }


    override fun onSettingsCreate(savedInstanceState: Bundle?) {
        // The preferences must exist before bindItems looks them up, and the model is started
        // before its values are read.
        addPreferencesFromResource(prefResId)
        model.start()
        bindItems()

        if (YoModel.toForceFullScreenActivities) {
            val decorView = requireActivity().window.decorView
            val uiOptions = decorView.systemUiVisibility
            var newUiOptions = uiOptions
            newUiOptions = newUiOptions or SYSTEM_UI_FLAG_IMMERSIVE
            decorView.systemUiVisibility = newUiOptions
        }

    }

    protected open fun onBindItem(pref: Preference, item: Preference2) {

    }

    protected open fun bindItems() {
        // Refreshed before the items are read, and the listeners are cleared so that repeated
        // calls leave exactly one listener per select item.
        model.refresh()
        clearListeners()
        requireActivity().title = model.title
        model.items.forEach {
            val pref = findPreference<Preference>(it.id)
            if (it is PreferenceGroup2) {
                // A group's own preference may be absent, but each child item must still have its
                // preference.
                if (pref != null) {
                    pref.setTitle(it.title)
                    pref.setVisible(it.isVisible)
                    pref.setIconSpaceReserved(false)
                }
                it.items.forEach(::bindItem)
            } else {
                bindItem(it as Preference2)
            }
        }
    }

    override fun onPreferenceChange(pref: Preference, value: Any): Boolean {
        // Accepts every change, overriding the base class default of false.
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        clearListeners()
    }

    override fun onPause() {
        super.onPause()
        pauseModel()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including the first one after onSettingsCreate, so values changed
        // while paused appear again.
        bindItems()
    }

}
