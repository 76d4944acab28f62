// Stands in for the alarm clock module's alarm (outside this cut): the module's content provider is not here, so there are no alarms.
package alarm

import android.content.ContentResolver

class Alarm {
    @JvmField
    var enabled = false

    companion object {
        @JvmStatic
        fun getAlarms(resolver: ContentResolver, selection: String?, selectionArgs: Array<String?>): List<Alarm> = emptyList()
    }
}
