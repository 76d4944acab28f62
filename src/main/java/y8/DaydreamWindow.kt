package y8

import android.content.Context
import android.view.View
import app.host2.AndroidHostController

/**
 * The window of the daydream (the screen saver), the host's state 2, which shows no dialogs.
 */
abstract class DaydreamWindow(context: Context, androidView: View) : AndroidHostController(context, androidView, "daydream") {
    /** Shows the model's latest state, a weather alert among it, on the daydream's screen. */
    fun refreshDaydream() {
        doRefresh()
    }
}
