/*
 * A titled Boolean preference starting at false. Each value change is re-dispatched on
 * changeEvent.
 */
package app.preference

import rs.lib.mp.event.ObservableValue

class BooleanPreference(id: String, title: String): TitledPreference(id, title) {
    val valueEvent = ObservableValue(false)

    init {
        valueEvent.add {
            changeEvent.dispatch(this)
        }
    }
}
