/*
 * Immutable row of the json_map table, built by JsonMapQueries readers.
 */
package app.storage

public data class Json_map(
  public val id: String,
  public val json: String,
)
