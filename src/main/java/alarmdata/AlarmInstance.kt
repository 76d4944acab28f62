// Stands in for the alarm clock module's alarm instances (outside this cut): the module's content provider is not here, so the instances it is given are kept in memory.
package alarmdata

import android.content.ContentResolver

class AlarmInstance(@JvmField val id: Long) {
    companion object {
        private val instances = HashMap<Long, AlarmInstance>()

        /** Keeps [instance] in the alarm instances table, as the module does when it schedules an alarm. */
        @JvmStatic
        fun addInstance(resolver: ContentResolver, instance: AlarmInstance): AlarmInstance {
            instances[instance.id] = instance
            return instance
        }

        @JvmStatic
        fun query(resolver: ContentResolver, id: Long): AlarmInstance? = instances[id]
    }
}
