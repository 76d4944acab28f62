package yo.tv

import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.FragmentActivity

/**
 * The TV screen ([TvFragmentController]) as an activity of its own; its sound is muted while the
 * activity is paused.
 */
class TvActivity : FragmentActivity() {
    var muted = true
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(android.R.id.content, TvFragmentController()).commit()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        (supportFragmentManager.findFragmentById(android.R.id.content) as TvFragmentController).tvFragment.onIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        muted = false
    }

    override fun onPause() {
        muted = true
        super.onPause()
    }
}
