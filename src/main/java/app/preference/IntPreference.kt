/*
 * The Int counterpart: the value starts at 0, and each change fires changeEvent.
 */
package app.preference

import rs.lib.mp.event.ObservableValue

class IntPreference(id: String, title: String): TitledPreference(id, title) {
    val valueEvent = ObservableValue(0)

    init {
        valueEvent.add {
            changeEvent.dispatch(this)
        }
    }
}
