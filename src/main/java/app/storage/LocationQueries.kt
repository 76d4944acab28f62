/*
 * Stores locations as an id plus JSON text in the location table and exposes them as SQLDelight
 * Query objects. getAll builds its query with the library's Query factory and the table name. get
 * wraps a single-id select in LocationGetQuery, which adds its listeners on the same location
 * table. insertLocation and deleteLocation call notifyQueries for location after executing, so
 * both kinds of query re-run for their observers.
 */
package app.storage

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

class LocationQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Rows come back sorted by locationId; an empty table gives an empty list, and a NULL column
   * throws at the !! reads.
   */
  public fun <T : Any> getAll(mapper: (locationId: String, json: String) -> T): Query<T> =
      Query(671383049, arrayOf("location"), driver, "Location.sq", "getAll", """
  |SELECT location.locationId, location.json
  |FROM location
  |ORDER BY locationId
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!
    )
  }

  public fun getAll(): Query<Location> = getAll { locationId, json ->
    Location(
      locationId,
      json
    )
  }

  public fun <T : Any> get(locationId: String, mapper: (locationId: String, json: String) -> T):
      Query<T> = LocationGetQuery(locationId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!
    )
  }

  public fun get(locationId: String): Query<Location> = get(locationId) { locationId_, json ->
    Location(
      locationId_,
      json
    )
  }

  public fun insertLocation(locationId: String, json: String) {
    // A row conflicting on a unique key is replaced instead of raising an error.
    driver.execute(736958039, """INSERT OR REPLACE INTO location(locationId, json) VALUES(?,?)""",
        2) {
      bindString(0, locationId)
      bindString(1, json)
    }
    notifyQueries(736958039) { emit ->
      emit("location")
    }
  }

  public fun deleteLocation(locationId: String) {
    driver.execute(585292105, """DELETE FROM location WHERE locationId = ?""", 1) {
      bindString(0, locationId)
    }
    notifyQueries(585292105) { emit ->
      emit("location")
    }
  }

  private inner class LocationGetQuery<out T : Any>(
    public val locationId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("location", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("location", listener = listener)
    }

    /**
     * The bound locationId is the one passed to get; an id with no row gives an empty result.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(81334392, """SELECT location.locationId, location.json FROM location WHERE locationId = ?""",
        mapper, 1) {
      bindString(0, locationId)
    }

    override fun toString(): String = "Location.sq:get"
  }
}
