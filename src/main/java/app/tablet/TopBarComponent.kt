/*
 * A UiComponent built with a null argument whose type name, and therefore its style name, is
 * always "TopBar".
 */
package app.tablet

import rs.lib.mp.ui.UiComponent

class TopBarComponent : UiComponent(null) {
    private var title = "TopBar"

    override fun getTypeName(): String {
        return this.title
    }

    companion object {
    }

    override val styleName: String
        get() = getTypeName()
}
