/*
 * Immutable row of landscape_showcase from getShowcase; only server_json may be null.
 */
package app.storage

public data class Landscape_showcase(
  public val id: Long,
  public val timestamp: String,
  public val group_count: Long,
  public val is_first_load: Long,
  public val version_check_timestamp: Long,
  public val server_json: String?,
)
