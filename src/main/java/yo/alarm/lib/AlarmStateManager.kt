// Stands in for the alarm clock module's alarm state machine (outside this cut): it builds the broadcast that asks the module to move an alarm instance to a new state.
package yo.alarm.lib

import android.content.Context
import android.content.Intent
import alarmdata.AlarmInstance

object AlarmStateManager {
    @JvmStatic
    fun createStateChangeIntent(context: Context, tag: String, instance: AlarmInstance?, state: Int): Intent =
        Intent("change_state")
            .setPackage(context.packageName)
            .putExtra("tag", tag)
            .putExtra("instance_id", instance?.id ?: -1L)
            .putExtra("state", state)
}
