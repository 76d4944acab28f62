/*
 * Builds an Android SQLite driver for the OptionsDatabase schema under the given database name,
 * using the application context from AppHolder.
 */
package yo.lib.mp.model.database

import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.driver.android.AndroidSqliteDriver
import core.AppHolder
import app.storage.OptionsDatabase

class SqlDelightDriverFactory {
    fun createDriver(dbName: String): SqlDriver {
        return AndroidSqliteDriver(
            OptionsDatabase.Schema,
            AppHolder.context,
            dbName
        )
    }
}
