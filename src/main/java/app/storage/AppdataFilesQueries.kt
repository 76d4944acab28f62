/*
 * Wraps the appdata_files table for SQLDelight. selectAllAppdataFiles builds a Query that re-reads
 * every row and maps it through a caller-supplied mapper, or into Appdata_files by default.
 * insertAppdataFile writes a row and then notifies listeners of appdata_files, so those live
 * queries re-run.
 */
package app.storage

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlDriver

public class AppdataFilesQueries(
    driver: SqlDriver,
) : TransacterImpl(driver) {
    public fun selectAllAppdataFiles(): Query<Appdata_files> =
            selectAllAppdataFiles { file_path, expiration_gmt ->
        Appdata_files(
            file_path,
            expiration_gmt
        )
    }

    public fun <T : Any> selectAllAppdataFiles(mapper: (file_path: String, expiration_gmt: String) -> T): Query<T> =
            Query(-1086636032, arrayOf("appdata_files"), driver, "AppdataFiles.sq", "getAll", """
    |SELECT appdata_files.file_path, appdata_files.expiration_gmt
    |FROM appdata_files
    """.trimMargin()) { cursor ->
        mapper(
            cursor.getString(0)!!,
            cursor.getString(1)!!
        )
    }

    /**
     * INSERT OR REPLACE means a row that clashes on a unique key is overwritten rather than
     * rejected.
     */
    public fun insertAppdataFile(file_path: String, expiration_gmt: String) {
        driver.execute(-1021061042, """
        |INSERT OR REPLACE INTO appdata_files(
        |    file_path,
        |    expiration_gmt
        |) VALUES(
        |    ?,?
        |)
        """.trimMargin(), 2) {
            bindString(0, file_path)
            bindString(1, expiration_gmt)
        }
        notifyQueries(-1021061042) { emit ->
            emit("appdata_files")
        }
    }
}
