/*
 * Collects preferences and relays any member's change as a change event of the group itself.
 */
package app.preference

import rs.lib.mp.event.ObjectEventListener

class PreferenceGroup2(id: String, val title: String?): PreferenceNode(id) {

    private val childListener = object: ObjectEventListener<Any?> {
        fun onChildChanged(value: PreferenceNode) {
            changeEvent.dispatch(this@PreferenceGroup2)
        }

        override fun onEvent(event: Any?) {
            onChildChanged(event as PreferenceNode)
        }

    }

    val items = ArrayList<Preference2>()

    /**
     * Adding through here attaches the shared listener, and clearItems detaches it before emptying
     * the list. Items added straight to the list are not relayed.
     */
    fun addItem(item: Preference2) {
        item.changeEvent.addListener(childListener)
        items.add(item)
    }

    fun clearItems() {
        val items = this.items
        for (item in items) {
            item.changeEvent.removeListener(childListener)
        }
        items.clear()
    }

}
