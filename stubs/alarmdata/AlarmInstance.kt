// Stands in for the alarm clock module's alarm instances (outside this cut): the module's content provider is not here, so no instance is found.
package alarmdata

import android.content.ContentResolver

class AlarmInstance(@JvmField val id: Long) {
    companion object {
        @JvmStatic
        fun query(resolver: ContentResolver, id: Long): AlarmInstance? = null
    }
}
