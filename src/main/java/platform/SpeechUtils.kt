package platform

import android.content.Context
import android.content.Intent
import android.speech.RecognizerIntent

/**
 * Voice input is available when some activity takes speech recognition requests.
 */
object SpeechUtils {
    fun isVoiceInputAvailable(context: Context): Boolean =
        context.packageManager.queryIntentActivities(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0).isNotEmpty()
}
