/*
 * Keeps landscape_showcase rows in SQLite: getShowcase reads one as an observable Query,
 * insertShowcase writes one, and deleteAll clears the table. Both writers call notifyQueries after
 * their statement so observers of the named tables re-run. The typed getShowcase overload only
 * wraps the mapper version into a Landscape_showcase.
 */
package app.storage

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlDriver

class LandscapeShowcaseQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * ORDER BY id LIMIT 1 yields at most the row with the lowest id, and no row when the table is
   * empty; columns 0 to 4 are read with !!, while server_json passes through as nullable.
   */
  public fun <T : Any> getShowcase(mapper: (
    id: Long,
    timestamp: String,
    group_count: Long,
    is_first_load: Long,
    version_check_timestamp: Long,
    server_json: String?,
  ) -> T): Query<T> = Query(-1158781976, arrayOf("landscape_showcase"), driver, "LandscapeShowcase.sq",
      "getShowcase", """SELECT landscape_showcase.id, landscape_showcase.timestamp, landscape_showcase.group_count, landscape_showcase.is_first_load, landscape_showcase.version_check_timestamp, landscape_showcase.server_json FROM landscape_showcase ORDER BY landscape_showcase.id LIMIT 1""") { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!,
      cursor.getString(5)
    )
  }

  public fun getShowcase(): Query<Landscape_showcase> = getShowcase { id, timestamp, group_count,
      is_first_load, version_check_timestamp, server_json ->
    Landscape_showcase(
      id,
      timestamp,
      group_count,
      is_first_load,
      version_check_timestamp,
      server_json
    )
  }

  public fun insertShowcase(
    id: Long,
    timestamp: String,
    group_count: Long,
    is_first_load: Long,
    version_check_timestamp: Long,
    server_json: String?,
  ) {
    // INSERT OR REPLACE replaces a row that conflicts on a unique key instead of failing.
    driver.execute(-1631238956, """
        |INSERT OR REPLACE INTO landscape_showcase(
        |    id,
        |    timestamp,
        |    group_count,
        |    is_first_load,
        |    version_check_timestamp,
        |    server_json
        |) VALUES(
        |    ?,?,?,?,?,?
        |)
        """.trimMargin(), 6) {
      bindLong(0, id)
      bindString(1, timestamp)
      bindLong(2, group_count)
      bindLong(3, is_first_load)
      bindLong(4, version_check_timestamp)
      // A null server_json is bound as SQL NULL.
      bindString(5, server_json)
    }
    notifyQueries(-1631238956) { emit ->
      emit("landscape_showcase")
    }
  }

  public fun deleteAll() {
    driver.execute(1341037563, """DELETE FROM landscape_showcase""", 0)
    // Listeners of landscape_group as well as landscape_showcase are told to re-run after this
    // delete.
    notifyQueries(1341037563) { emit ->
      emit("landscape_group")
      emit("landscape_showcase")
    }
  }
}
