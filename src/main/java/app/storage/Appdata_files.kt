/*
 * Holds one appdata_files row: a file path and its expiration.
 */
package app.storage

public data class Appdata_files (
  public val file_path: String,
  public val expiration_gmt: String,
)
