/*
 * Wraps a replaceable DialogState reference; the companion object is empty.
 */
package app.landscape.ui

import ui.DialogState

class DialogStateHolder(var dialogState: DialogState) {
  companion object {

  }
}
