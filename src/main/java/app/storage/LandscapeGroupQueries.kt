/*
 * Runs the SQL for the landscape_group table on the given driver: one read that maps each row by
 * column position into Landscape_group, and two writes that each tell listeners of queries on
 * landscape_group to run again.
 */
package app.storage

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlDriver

/**
 * The groups of the stored landscape showcase, with the local state of each group.
 */
class LandscapeGroupQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  public fun getGroups(): Query<Landscape_group> = Query(-1208402153, arrayOf("landscape_group"), driver, "LandscapeGroup.sq",
      "getGroups", """SELECT landscape_group.id, landscape_group.group_id, landscape_group.showcase_id, landscape_group.server_json, landscape_group.local_json FROM landscape_group ORDER BY id""") { cursor ->
    Landscape_group(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!
    )
  }

  /**
   * A group id already stored is replaced.
   */
  public fun insertGroup(group_id: Long, showcase_id: Long, server_json: String, local_json: String) {
    // group_id is UNIQUE, so SQLite deletes the old row for that group and inserts a new one with
    // a fresh id, which moves the group to the end of the getGroups id order.
    driver.execute(-1529937082, """
        |INSERT OR REPLACE INTO landscape_group(group_id, showcase_id, server_json, local_json)
        |VALUES (?, ?, ?, ?)
        """.trimMargin(), 4) {
      bindLong(0, group_id)
      bindLong(1, showcase_id)
      bindString(2, server_json)
      bindString(3, local_json)
    }
    notifyQueries(-1529937082) { emit ->
      emit("landscape_group")
    }
  }

  public fun deleteAll() {
    driver.execute(-1953185374, """DELETE FROM landscape_group""", 0)
    notifyQueries(-1953185374) { emit ->
      emit("landscape_group")
    }
  }
}
