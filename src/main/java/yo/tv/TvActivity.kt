package yo.tv

import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import yo.app.R

/**
 * The TV screen ([TvFragmentController]) as an activity of its own; its sound is muted while the
 * activity is paused.
 */
class TvActivity : FragmentActivity() {
    var muted = true
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The screen docks in a view of its own, as in MainActivity: the TV settings steps go to
        // android.R.id.content and would replace a screen there.
        setContentView(R.layout.main_activity)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(R.id.dock, TvFragmentController()).commit()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        (supportFragmentManager.findFragmentById(R.id.dock) as TvFragmentController).tvFragment.onIntent(intent)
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
