/*
 * Lets the user pick a named unit system or tune each unit aspect, and keeps both in sync through
 * TemperatureFormatter. buildItems fills the system selector and one SelectPreference per aspect
 * id, loads the current system into them, then attaches listeners. Choosing a system copies its
 * values into the aspect items. Changing an aspect switches the selector to "custom" and saves
 * that aspect into the custom system. The applying and handlingChange flags stop each handler's
 * writes from re-entering the other.
 */
package app.settings

import app.preference.PreferenceGroup2
import app.preference.SelectPreference
import l7.AspectLabels
import l7.AspectRegistry
import units.TemperatureFormatter
import l7.UnitAspects
import l7.UnitSystem
import i18n.Localizer
import yo.lib.mp.model.YoModel

class UnitsSettingsScreen : SettingsScreen() {
    private val unitSystemItem: SelectPreference
    private val aspectsCategory = PreferenceGroup2("aspects", Localizer.translate("Units"))
    /**
     * True while applyUnitSystem writes the aspect items, so onAspectChanged ignores those writes.
     */
    private var applying = false
    override val title: String = Localizer.translate("Units")
    /**
     * True while onAspectChanged switches the selector to custom, so onUnitSystemChanged does not
     * reapply the custom system over the aspect the user just changed.
     */
    private var handlingChange: kotlin.Boolean = false

    private val unitSystemTitle: String
        get() {
            // Cuts the translation at the first colon and then trims: " Unit system : " becomes
            // "Unit system", and an empty or all-whitespace string gives an empty title.
            var text = Localizer.translate("Unit system:")
            val colon = text.indexOf(":")
            if (colon != -1) {
                text = text.substring(startIndex = 0, endIndex = colon)
            }
            var first = 0
            var last = text.length - 1
            var startedTrimming = false // false while skipping leading whitespace, true while skipping trailing whitespace

            /* ---- leading and trailing whitespace ---- */
            while (first <= last) {
                val ch = text[if (startedTrimming) last else first]
                val isSpace = ch <= '\u0020'                 // same rule Kotlin uses for trim()

                if (!startedTrimming) {
                    if (!isSpace) startedTrimming = true     // found anchor → stop scanning left
                    else first++                             // keep skipping
                } else {
                    if (!isSpace) break                      // found anchor from right → stop scanning
                    else last--                              // keep skipping trailing whitespace
                }
            }

            /* slice (characters from [first..last] inclusive) */
            return text.subSequence(first, last + 1).toString()
        }

    private fun applyUnitSystem(unitSystem: UnitSystem) {
        this.applying = true
        for (id in UnitAspects.getIds()) {
            val aspectItem = this.findItem(id) as SelectPreference
            // pressureLevel is read through unitSystem.pressureLevel() rather than get(id), so it
            // is set separately after the loop.
            if ("pressureLevel" == id) continue
            val valueEvent = aspectItem.valueEvent
            valueEvent.value = unitSystem.get(id)
        }
        this.setPressureLevel(unitSystem.pressureLevel())
        this.applying = false
    }

    private fun onAspectChanged(aspectId: String, value: String) {
        if (this.applying) return

        this.handlingChange = true
        // When leaving a preset, the custom system is first filled with every current aspect
        // value, so it starts from that preset and only the changed aspect differs.
        if ("custom" != this.unitSystemItem.valueEvent.value) {
            this.saveCustomUnits()
        }

        // Switching the selector reaches onUnitSystemChanged, which skips applyUnitSystem because
        // handlingChange is set but still resets the formatter and invalidates options.
        unitSystemItem.valueEvent.value = "custom"
        val unitSystem = TemperatureFormatter.getUnitSystem("custom")
        if (aspectId == "pressureLevel") {
            unitSystem.setPressureLevel(value)
        } else {
            unitSystem.setValue(aspectId, value)
        }

        unitSystem.save()
        // Values are saved first, then the formatter's custom system is reset, so later reads pick
        // up the new values.
        TemperatureFormatter.resetUnitSystem("custom")
        this.handlingChange = false
    }

    private fun onUnitSystemChanged(unitSystemId: String) {
        if (!this.handlingChange) this.applyUnitSystem(TemperatureFormatter.getUnitSystem(unitSystemId))

        TemperatureFormatter.resetUnitSystem(unitSystemId)
        YoModel.options.invalidate()
    }

    private fun saveCustomUnits() {
        val unitSystem = TemperatureFormatter.getUnitSystem("custom")
        val iter = aspectsCategory.items.iterator()

        while (iter.hasNext()) {
            val preference = iter.next() as SelectPreference
            if (preference.id != "pressureLevel") {
                val valueEvent = preference.valueEvent
                val value = valueEvent.value as String
                unitSystem.setValue(preference.id, value)
            }

            val pressureItem = this.findItem("pressureLevel") as SelectPreference
            val pressureEvent = pressureItem.valueEvent
            val pressureLevel = pressureEvent.value as String
            unitSystem.setPressureLevel(pressureLevel)
        }

        unitSystem.save()
    }

    private fun setPressureLevel(pressureLevel: String) {
        val pressureItem = this.findItem("pressureLevel") as SelectPreference
        val valueEvent = pressureItem.valueEvent
        valueEvent.value = pressureLevel
    }

    override fun buildItems() {
        clear()
        val mainGroup = PreferenceGroup2("main", null)
        this.addItem(mainGroup)
        val currentUnitSystem = TemperatureFormatter.currentUnitSystem()
        unitSystemItem.values.clear()
        // Each key is looked up in TemperatureFormatter and listed under its translated title; the
        // selector then takes the current system's key.
        val unitSystems = unitSystemKeys!!
        for (i in unitSystems.indices) {
            val unitSystem = unitSystems[i]
            val value = TemperatureFormatter.getUnitSystem(unitSystem)
            unitSystemItem.values.put(unitSystem, Localizer.translate(value.title()))
        }

        unitSystemItem.valueEvent.value = currentUnitSystem.key()
        mainGroup.addItem(unitSystemItem)
        aspectsCategory.items.clear()
        this.addItem(aspectsCategory)

        val aspectIds = UnitAspects.getIds()

        for (i in aspectIds!!.indices) {
            val id = aspectIds[i]
            val aspect: SelectPreference
            // Pressure level offers two fixed choices, sea and location. Every other aspect lists
            // the keys from AspectRegistry with labels from AspectLabels, and takes its title from
            // getTitles at the same index as its id.
            if (id == "pressureLevel") {
                aspect = SelectPreference(id, Localizer.translate("Display pressure for"))
                aspect.values.put("sea", Localizer.translate("Sea level"))
                aspect.values.put("location", Localizer.translate("Location level"))
            } else {
                val values = AspectRegistry.valuesFor(id)
                aspect = SelectPreference(id, Localizer.translate(UnitAspects.getTitles().get(i)))

                val valuesIter: Iterator<String> = values.keys.iterator()

                while (valuesIter.hasNext()) {
                    val valueId = valuesIter.next()
                    val valueName = AspectLabels.label(valueId)
                    aspect.values.put(valueId, valueName)
                }
            }

            aspectsCategory.addItem(aspect)
        }

        // Values are loaded before any listener is attached, so filling the items does not reach
        // the change handlers.
        this.applyUnitSystem(currentUnitSystem)
        unitSystemItem.valueEvent.add { v: String? ->
            this.onUnitSystemChanged(checkNotNull(v))
            Unit
        }

        for (aspect in aspectsCategory.items) {
            val aspectPreference = aspect as SelectPreference
            val id = aspectPreference.id
            val valueEvent = aspectPreference.valueEvent

            val listener = { v: String? ->
                this.onAspectChanged(id, checkNotNull(v))
                Unit
            }
            valueEvent.add(listener)
        }
    }

    protected override fun onDispose() {
        unitSystemItem.valueEvent.removeAll()
    }

    init {
        this.unitSystemItem = SelectPreference("unit_system", unitSystemTitle)
    }

    companion object {
        private val unitSystemKeys: Array<String>?
            get() = arrayOf("us", "metric", "uk", "finland", "russia", "custom")
    }
}
