/*
 * Gives the generated resource id R.id.text as Attrs.text.
 */
package ui

import yo.app.R

object Attrs {
    val text = R.id.text
}
