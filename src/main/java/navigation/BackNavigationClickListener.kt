package navigation

import android.view.View
import androidx.activity.ComponentActivity

/**
 * The toolbar's up button acts as the back key.
 */
class BackNavigationClickListener(private val activity: ComponentActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        activity.onBackPressed()
    }
}
