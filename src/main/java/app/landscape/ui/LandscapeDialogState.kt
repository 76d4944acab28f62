/*
 * Adds the target landscape id to DialogState's open flag.
 */
package app.landscape.ui

import ui.DialogState

class LandscapeDialogState(
  isOpen: Boolean,
  val landscapeId: String,
) : DialogState(isOpen) {
}
