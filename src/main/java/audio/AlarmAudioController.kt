package audio

import android.content.Context
import android.media.Ringtone
import android.media.RingtoneManager
import alarmdata.AlarmInstance

/**
 * Rings an alarm instance with the device's default alarm sound.
 */
class AlarmAudioController(private val context: Context) {
    private var ringtone: Ringtone? = null

    fun start(instance: AlarmInstance) {
        stop()
        ringtone = RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM))
        ringtone?.play()
    }

    fun stop() {
        ringtone?.stop()
        ringtone = null
    }

    fun dispose() {
        stop()
    }
}
