/*
 * As a data class, equality and copy cover all three properties.
 */
package app.landscape.ui

data class LandscapeEditorResult(
  var reloadLandscape: Boolean,
  var landscapeId: String? = null,
  var name: String? = null,
)
