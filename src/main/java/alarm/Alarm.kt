package alarm

import alarmdata.AlarmDatabase
import android.content.ContentResolver
import android.content.ContentValues
import java.util.Calendar

/**
 * An alarm the user set in the Alarm Clock screen: it rings once, at [hour]:[minutes], and is
 * turned off when dismissed.
 */
class Alarm(@JvmField val id: Long, @JvmField val hour: Int, @JvmField val minutes: Int) {
    @JvmField
    var enabled = true

    /** The first time (ms) after [now] the clock shows [hour]:[minutes]. */
    fun nextRingTime(now: Long): Long {
        val c = Calendar.getInstance()
        c.timeInMillis = now
        c.set(Calendar.HOUR_OF_DAY, hour)
        c.set(Calendar.MINUTE, minutes)
        c.set(Calendar.SECOND, 0)
        c.set(Calendar.MILLISECOND, 0)
        if (c.timeInMillis <= now) c.add(Calendar.DAY_OF_YEAR, 1)
        return c.timeInMillis
    }

    companion object {
        /** The alarms that match [selection] (all of them when it is null), oldest first. */
        @JvmStatic
        fun getAlarms(resolver: ContentResolver, selection: String?, selectionArgs: Array<String?>): List<Alarm> = AlarmDatabase.use { db ->
            val args = if (selection == null) null else selectionArgs
            db.query("alarms", arrayOf("_id", "hour", "minutes", "enabled"), selection, args, null, null, "_id").use { c ->
                List(c.count) {
                    c.moveToNext()
                    Alarm(c.getLong(0), c.getInt(1), c.getInt(2)).apply { enabled = c.getInt(3) != 0 }
                }
            }
        }

        /** Adds an alarm, on, at [hour]:[minutes]. */
        @JvmStatic
        fun addAlarm(resolver: ContentResolver, hour: Int, minutes: Int): Alarm {
            val values = ContentValues()
            values.put("hour", hour)
            values.put("minutes", minutes)
            values.put("enabled", 1)
            return Alarm(AlarmDatabase.use { it.insert("alarms", null, values) }, hour, minutes)
        }

        @JvmStatic
        fun setEnabled(resolver: ContentResolver, id: Long, enabled: Boolean) {
            val values = ContentValues()
            values.put("enabled", if (enabled) 1 else 0)
            AlarmDatabase.use { it.update("alarms", values, "_id = ?", arrayOf(id.toString())) }
        }

        @JvmStatic
        fun deleteAlarm(resolver: ContentResolver, id: Long) {
            AlarmDatabase.use { it.delete("alarms", "_id = ?", arrayOf(id.toString())) }
        }
    }
}
