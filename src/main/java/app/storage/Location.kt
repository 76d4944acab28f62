/*
 * Immutable row of the location table, returned by LocationQueries lookups.
 */
package app.storage

public data class Location(
  public val locationId: String,
  public val json: String,
)
