/*
 * Reads, writes and deletes rows of the json_map table, each pairing a string id with JSON text.
 * The lookups return SQLDelight Query objects whose listeners register on the json_map table name.
 * insertJsonMap and deleteJsonMap emit that same name through notifyQueries after executing, so
 * observers re-run their query. The typed overloads wrap the generic mapper versions, which read
 * cursor columns 0 and 1.
 */
package app.storage

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

class JsonMapQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Both columns are read with !!, so a NULL id or json in a returned row throws
   * NullPointerException inside the mapper.
   */
  public fun <T : Any> getJsonMap(id: String, mapper: (id: String, json: String) -> T): Query<T> =
      JsonMapGetQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!
    )
  }

  public fun getJsonMap(id: String): Query<Json_map> = getJsonMap(id) { id_, json ->
    Json_map(
      id_,
      json
    )
  }

  public fun insertJsonMap(id: String, json: String) {
    // INSERT OR REPLACE replaces a row that conflicts on a unique key instead of raising an error.
    driver.execute(-818840608, """
        |INSERT OR REPLACE INTO json_map(
        |    id,
        |    json
        |) VALUES(
        |    ?,?
        |)
        """.trimMargin(), 2) {
      bindString(0, id)
      bindString(1, json)
    }
    // Emitting json_map reaches the listeners that JsonMapGetQuery and JsonMapLikeQuery add on
    // that table name.
    notifyQueries(-818840608) { emit ->
      emit("json_map")
    }
  }

  /**
   * The rows whose id matches the LIKE pattern, e.g. "weather/%".
   */
  public fun getJsonMapsLike(pattern: String): Query<Json_map> =
      JsonMapLikeQuery(pattern) { cursor ->
    Json_map(
      cursor.getString(0)!!,
      cursor.getString(1)!!
    )
  }

  public fun deleteJsonMap(id: String) {
    driver.execute(null, """DELETE FROM json_map WHERE id = ?""", 1) {
      bindString(0, id)
    }
    notifyQueries(-818840608) { emit ->
      emit("json_map")
    }
  }

  private inner class JsonMapGetQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("json_map", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("json_map", listener = listener)
    }

    /**
     * Each execution runs the select again with the id captured at construction, so a re-run after
     * a notification sees current rows; an id with no row gives an empty result.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(407682959, """SELECT json_map.id, json_map.json FROM json_map WHERE id = ?""",
        mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "JsonMap.sq:get"
  }

  private inner class JsonMapLikeQuery<out T : Any>(
    public val pattern: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("json_map", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("json_map", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """SELECT json_map.id, json_map.json FROM json_map WHERE id LIKE ?""",
        mapper, 1) {
      // SQLite LIKE treats % and _ as wildcards and compares ASCII letters case-insensitively, so
      // a pattern without wildcards also matches ids that differ only in ASCII case.
      bindString(0, pattern)
    }

    override fun toString(): String = "JsonMap.sq:getLike"
  }
}
