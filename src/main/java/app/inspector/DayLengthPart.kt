/*
 * Returns the moment's day length, formatted by MomentModelUtil, from getTextureName, and supplies
 * one inspector text field that is created on first use.
 */
package app.inspector

import graphics.sprite.TextField
import yo.lib.mp.model.location.moment.MomentModelUtil

class DayLengthPart : ColorizedView() {
    private val textLazy = lazy<TextField> { inspector.createTextField("[dayLength]") }

    override fun getTextureName(): String {
            return MomentModelUtil.formatDayLength(inspector.moment)
        }

    override fun getView(): TextField {
            return textLazy.value
        }
}
