/*
 * Declares the options database as one Transacter that exposes a queries object per table, and
 * creates it over a SqlDriver. The private implementation builds every queries object on the same
 * driver, and its Schema holds the CREATE TABLE statements a fresh database needs at version 1.
 */
package app.storage

import app.cash.sqldelight.Transacter
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema

/**
 * The options database: locations, the JSON map, landscapes, the landscape showcase and its
 * groups, and the appdata files.
 */
interface OptionsDatabase : Transacter {
    val appdataFilesQueries: AppdataFilesQueries
    val jsonMapQueries: JsonMapQueries
    val landscapeGroupQueries: LandscapeGroupQueries
    val landscapeQueries: LandscapeQueries
    val landscapeShowcaseQueries: LandscapeShowcaseQueries
    val locationQueries: LocationQueries

    companion object {
        /**
         * Callers reach the schema here to create the tables before using a database from create.
         */
        val Schema: SqlSchema<QueryResult.Value<Unit>>
            get() = OptionsDatabaseImpl.Schema

        fun create(driver: SqlDriver): OptionsDatabase = OptionsDatabaseImpl(driver)
    }
}

private class OptionsDatabaseImpl(driver: SqlDriver) : TransacterImpl(driver), OptionsDatabase {
    /**
     * All six queries objects share this driver, so their statements reach the same database.
     */
    override val appdataFilesQueries = AppdataFilesQueries(driver)
    override val jsonMapQueries = JsonMapQueries(driver)
    override val landscapeGroupQueries = LandscapeGroupQueries(driver)
    override val landscapeQueries = LandscapeQueries(driver)
    override val landscapeShowcaseQueries = LandscapeShowcaseQueries(driver)
    override val locationQueries = LocationQueries(driver)

    object Schema : SqlSchema<QueryResult.Value<Unit>> {
        override val version: Long = 1

        override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
            // Locations and json_map entries are each one JSON text per key; a key can appear only
            // once because it is the primary key.
            driver.execute(null, "CREATE TABLE location (locationId TEXT NOT NULL PRIMARY KEY, json TEXT NOT NULL)", 0)
            driver.execute(null, "CREATE TABLE json_map (id TEXT NOT NULL PRIMARY KEY, json TEXT NOT NULL)", 0)
            // The expiration is stored as text, which AppdataFile keeps as a string.
            driver.execute(null, "CREATE TABLE appdata_files (file_path TEXT NOT NULL PRIMARY KEY, expiration_gmt TEXT NOT NULL)", 0)
            // Apart from the id, every NOT NULL column defaults to 0, so a row inserted with only
            // landscape_id starts with cleared flags and counters; the JSON and info columns and
            // timestamp may be null.
            driver.execute(null, """
                |CREATE TABLE landscape (
                |    landscape_id TEXT NOT NULL PRIMARY KEY,
                |    is_new INTEGER NOT NULL DEFAULT 0,
                |    is_notified INTEGER NOT NULL DEFAULT 0,
                |    like_status INTEGER NOT NULL DEFAULT 0,
                |    is_reload_pending INTEGER NOT NULL DEFAULT 0,
                |    timestamp INTEGER,
                |    portrait_info TEXT,
                |    landscape_info TEXT,
                |    files_expiration_gmt INTEGER NOT NULL DEFAULT 0,
                |    trial_days_counter INTEGER NOT NULL DEFAULT 0,
                |    is_trial_day_notification_pending INTEGER NOT NULL DEFAULT 0,
                |    trial_timestamp INTEGER NOT NULL DEFAULT 0,
                |    server_json TEXT,
                |    views_json TEXT,
                |    custom_json TEXT,
                |    is_rewarded_trial INTEGER NOT NULL DEFAULT 0,
                |    open_counter INTEGER NOT NULL DEFAULT 0,
                |    server_version_check_timestamp INTEGER NOT NULL DEFAULT 0
                |)
                """.trimMargin(), 0)
            // Every column but id and server_json is NOT NULL with no default, so an insert must
            // give each of them.
            driver.execute(null, """
                |CREATE TABLE landscape_showcase (
                |    id INTEGER NOT NULL PRIMARY KEY,
                |    timestamp TEXT NOT NULL,
                |    group_count INTEGER NOT NULL,
                |    is_first_load INTEGER NOT NULL,
                |    version_check_timestamp INTEGER NOT NULL,
                |    server_json TEXT
                |)
                """.trimMargin(), 0)
            // With AUTOINCREMENT, id grows with each insert and orders getGroups, while the UNIQUE
            // group_id is what makes insertGroup's INSERT OR REPLACE replace a stored group.
            driver.execute(null, """
                |CREATE TABLE landscape_group (
                |    id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
                |    group_id INTEGER NOT NULL UNIQUE,
                |    showcase_id INTEGER NOT NULL,
                |    server_json TEXT NOT NULL,
                |    local_json TEXT NOT NULL
                |)
                """.trimMargin(), 0)
            return QueryResult.Unit
        }

        override fun migrate(driver: SqlDriver, oldVersion: Long, newVersion: Long, vararg callbacks: AfterVersion): QueryResult.Value<Unit> {
            return QueryResult.Unit
        }
    }
}
