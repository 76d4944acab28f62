package alarmdata

import android.content.ContentResolver
import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase

/**
 * One ringing of an alarm, kept in the instances table from when it is scheduled until it is
 * dismissed; the instance of an alarm set in the Alarm Clock screen has the alarm's id.
 */
class AlarmInstance(@JvmField val id: Long) {
    /** When it rings (ms), later again after a snooze. */
    @JvmField
    var time = 0L

    companion object {
        /** Keeps [instance] in the alarm instances table, as the module does when it schedules an alarm. */
        @JvmStatic
        fun addInstance(resolver: ContentResolver, instance: AlarmInstance): AlarmInstance {
            val values = ContentValues()
            values.put("_id", instance.id)
            values.put("time", instance.time)
            AlarmDatabase.use { it.insertWithOnConflict("instances", null, values, SQLiteDatabase.CONFLICT_REPLACE) }
            return instance
        }

        @JvmStatic
        fun query(resolver: ContentResolver, id: Long): AlarmInstance? = AlarmDatabase.use { db ->
            db.query("instances", arrayOf("time"), "_id = ?", arrayOf(id.toString()), null, null, null).use { c ->
                if (c.moveToFirst()) AlarmInstance(id).apply { time = c.getLong(0) } else null
            }
        }

        /** Every instance kept, scheduled or not. */
        @JvmStatic
        fun getInstances(resolver: ContentResolver): List<AlarmInstance> = AlarmDatabase.use { db ->
            db.query("instances", arrayOf("_id", "time"), null, null, null, null, "_id").use { c ->
                List(c.count) {
                    c.moveToNext()
                    AlarmInstance(c.getLong(0)).apply { time = c.getLong(1) }
                }
            }
        }

        @JvmStatic
        fun deleteInstance(resolver: ContentResolver, id: Long) {
            AlarmDatabase.use { it.delete("instances", "_id = ?", arrayOf(id.toString())) }
        }
    }
}
