package alarmdata

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import core.AppHolder

/**
 * The alarm clock's tables on the device: the alarms the user set and the instances that ring.
 */
class AlarmDatabase(context: Context) : SQLiteOpenHelper(context, "alarms.db", null, 1) {
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE alarms (_id INTEGER PRIMARY KEY, hour INTEGER NOT NULL, minutes INTEGER NOT NULL, enabled INTEGER NOT NULL)")
        db.execSQL("CREATE TABLE instances (_id INTEGER PRIMARY KEY, time INTEGER NOT NULL)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    companion object {
        /** Runs [block] on the app's alarm database, opened for it and closed after. */
        fun <T> use(block: (SQLiteDatabase) -> T): T = AlarmDatabase(AppHolder.getContext()).use { block(it.writableDatabase) }
    }
}
