package audio

import android.content.Context
import android.media.AudioAttributes
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Build
import alarmdata.AlarmInstance

/**
 * Rings an alarm instance with the device's default alarm sound.
 */
class AlarmAudioController(private val context: Context) {
    private var ringtone: Ringtone? = null

    fun start(instance: AlarmInstance) {
        stop()
        ringtone = RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM))
        // On the alarm's volume, not the ringer's (a silenced phone still wakes its user), and on
        // until the alarm is snoozed or dismissed; before API 28 a ringtone plays once.
        ringtone?.audioAttributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ALARM)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        if (Build.VERSION.SDK_INT >= 28) ringtone?.isLooping = true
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
