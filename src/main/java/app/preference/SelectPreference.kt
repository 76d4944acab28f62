/*
 * A choice preference whose values keep insertion order. The selection starts null, and each
 * selection change fires changeEvent.
 */
package app.preference

import rs.lib.mp.event.ObservableValue

class SelectPreference(id: String, val title: String): Preference2(id) {
    val values: MutableMap<Any, Any> = LinkedHashMap()
    val valueEvent = ObservableValue<String?>(null)

    init {
        valueEvent.add {
            changeEvent.dispatch(this)
        }
    }


}
