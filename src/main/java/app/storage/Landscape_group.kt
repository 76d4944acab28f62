/*
 * Immutable row of the landscape_group table; both JSON text columns are non-null.
 */
package app.storage

public data class Landscape_group(
  public val id: Long,
  public val group_id: Long,
  public val showcase_id: Long,
  public val server_json: String,
  public val local_json: String,
)
