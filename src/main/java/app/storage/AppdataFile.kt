package app.storage

/**
 * One row of appdata_files with the expiration as stored, a GMT string.
 */
data class AppdataFile(
    val filePath: String,
    val expirationGmt: String,
)
