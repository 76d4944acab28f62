/*
 * Reads and writes the landscape table through SQLDelight. selectAllLandscapes returns a Query
 * that fetches every row ordered by landscape_id and passes its eighteen columns to a mapper; the
 * no-argument form builds Landscape objects. insertLandscape upserts a full row and
 * deleteLandscape removes rows by id. Both writers notify listeners of the landscape table after
 * executing, so any Query built here re-runs and sees the change. Columns named like flags, such
 * as is_new, is_notified or is_rewarded_trial, are typed Long, so callers pass and read numbers.
 */
package app.storage

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlDriver

public class LandscapeQueries(
    driver: SqlDriver,
) : TransacterImpl(driver) {
    /**
     * The lambda is positional: its argument order must match the mapper signature below and
     * Landscape's constructor, and a swap between two same-typed columns still compiles.
     */
    public fun selectAllLandscapes(): Query<Landscape> = selectAllLandscapes { landscape_id,
            is_new, is_notified, like_status, is_reload_pending, timestamp, portrait_info,
            landscape_info, files_expiration_gmt, trial_days_counter,
            is_trial_day_notification_pending, trial_timestamp, server_json, views_json,
            custom_json, is_rewarded_trial, open_counter,
            server_version_check_timestamp ->
        Landscape(
            landscape_id,
            is_new,
            is_notified,
            like_status,
            is_reload_pending,
            timestamp,
            portrait_info,
            landscape_info,
            files_expiration_gmt,
            trial_days_counter,
            is_trial_day_notification_pending,
            trial_timestamp,
            server_json,
            views_json,
            custom_json,
            is_rewarded_trial,
            open_counter,
            server_version_check_timestamp
        )
    }

    /**
     * The mapper receives columns in SELECT order. timestamp, portrait_info, landscape_info,
     * server_json, views_json and custom_json may be null; every other column is asserted
     * non-null, and a NULL there throws when the row is read. Rows come ordered by landscape_id,
     * so repeated reads list them in a stable order.
     */
    public fun <T : Any> selectAllLandscapes(mapper: (
        landscape_id: String,
        is_new: Long,
        is_notified: Long,
        like_status: Long,
        is_reload_pending: Long,
        timestamp: Long?,
        portrait_info: String?,
        landscape_info: String?,
        files_expiration_gmt: Long,
        trial_days_counter: Long,
        is_trial_day_notification_pending: Long,
        trial_timestamp: Long,
        server_json: String?,
        views_json: String?,
        custom_json: String?,
        is_rewarded_trial: Long,
        open_counter: Long,
        server_version_check_timestamp: Long,
    ) -> T): Query<T> = Query(-382552839, arrayOf("landscape"), driver, "Landscape.sq", "getAll", """
    |SELECT landscape.landscape_id, landscape.is_new, landscape.is_notified, landscape.like_status, landscape.is_reload_pending, landscape.timestamp, landscape.portrait_info, landscape.landscape_info, landscape.files_expiration_gmt, landscape.trial_days_counter, landscape.is_trial_day_notification_pending, landscape.trial_timestamp, landscape.server_json, landscape.views_json, landscape.custom_json, landscape.is_rewarded_trial, landscape.open_counter, landscape.server_version_check_timestamp
    |FROM landscape
    |ORDER BY landscape_id
    """.trimMargin()) { cursor ->
        mapper(
            cursor.getString(0)!!,
            cursor.getLong(1)!!,
            cursor.getLong(2)!!,
            cursor.getLong(3)!!,
            cursor.getLong(4)!!,
            cursor.getLong(5),
            cursor.getString(6),
            cursor.getString(7),
            cursor.getLong(8)!!,
            cursor.getLong(9)!!,
            cursor.getLong(10)!!,
            cursor.getLong(11)!!,
            cursor.getString(12),
            cursor.getString(13),
            cursor.getString(14),
            cursor.getLong(15)!!,
            cursor.getLong(16)!!,
            cursor.getLong(17)!!
        )
    }

    /**
     * Writes all eighteen columns at once, and INSERT OR REPLACE overwrites a row that clashes on
     * a unique key. Updating one field therefore still means passing the current values of all the
     * others.
     */
    public fun insertLandscape(
        landscape_id: String,
        is_new: Long,
        is_notified: Long,
        like_status: Long,
        is_reload_pending: Long,
        timestamp: Long?,
        portrait_info: String?,
        landscape_info: String?,
        files_expiration_gmt: Long,
        trial_days_counter: Long,
        is_trial_day_notification_pending: Long,
        trial_timestamp: Long,
        server_json: String?,
        views_json: String?,
        custom_json: String?,
        is_rewarded_trial: Long,
        open_counter: Long,
        server_version_check_timestamp: Long,
    ) {
        driver.execute(-316977849, """
        |INSERT OR REPLACE INTO landscape(
        |    landscape_id,
        |    is_new,
        |    is_notified,
        |    like_status,
        |    is_reload_pending,
        |    timestamp,
        |    portrait_info,
        |    landscape_info,
        |    files_expiration_gmt,
        |    trial_days_counter,
        |    is_trial_day_notification_pending,
        |    trial_timestamp,
        |    server_json,
        |    views_json,
        |    custom_json,
        |    is_rewarded_trial,
        |    open_counter,
        |    server_version_check_timestamp
        |) VALUES(
        |    ?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?, ?, ?
        |)
        """.trimMargin(), 18) {
            // Bind indexes are zero-based and follow the column list above; nullable values bind
            // as SQL NULL.
            bindString(0, landscape_id)
            bindLong(1, is_new)
            bindLong(2, is_notified)
            bindLong(3, like_status)
            bindLong(4, is_reload_pending)
            bindLong(5, timestamp)
            bindString(6, portrait_info)
            bindString(7, landscape_info)
            bindLong(8, files_expiration_gmt)
            bindLong(9, trial_days_counter)
            bindLong(10, is_trial_day_notification_pending)
            bindLong(11, trial_timestamp)
            bindString(12, server_json)
            bindString(13, views_json)
            bindString(14, custom_json)
            bindLong(15, is_rewarded_trial)
            bindLong(16, open_counter)
            bindLong(17, server_version_check_timestamp)
        }
        // Runs after the write, so listeners refresh only once the row is stored; the identifier
        // matches the execute call.
        notifyQueries(-316977849) { emit ->
            emit("landscape")
        }
    }

    /**
     * Deletes the rows whose landscape_id equals the argument. When none match, nothing changes,
     * yet landscape listeners are still notified.
     */
    public fun deleteLandscape(landscape_id: String) {
        driver.execute(-468643783, """
        |DELETE FROM landscape WHERE landscape_id = ?
        """.trimMargin(), 1) {
            bindString(0, landscape_id)
        }
        notifyQueries(-468643783) { emit ->
            emit("landscape")
        }
    }
}
