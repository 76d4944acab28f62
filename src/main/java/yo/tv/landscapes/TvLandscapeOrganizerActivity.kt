/*
 * Hosts the landscape organizer fragment in TV mode and passes its outcome back to the caller.
 * createFragment builds the fragment from the launch extras. Once the fragment signals it is
 * ready, the activity subscribes to the organizer ViewModel; after a re-creation, onHostCreate
 * subscribes directly. A result from the ViewModel ends the activity with RESULT_OK and the result
 * written into the reply intent.
 */
package yo.tv.landscapes

import app.host.YoFragmentActivity
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.host3.Host
import app.jalvetix.putLandscapeResultExtras
import app.log.Logger
import yo.host.ui.landscape.LandscapeOrganizerFragment
import rs.lib.mp.event.createListener
import app.landscape.ui.LandscapeOrganizerViewModel
import yo.app.R
import app.jalvetix.LandscapeViewModelFactory
import yo.lib.mp.model.ui.LandscapeOrganizerResult

class TvLandscapeOrganizerActivity : YoFragmentActivity(Host.tvMode, R.id.fragment_container) {

    private fun onFragmentReady(fragment: Fragment) {
        observeOrganizerResult()
    }

    private fun observeOrganizerResult() {
        // Uses this activity as the ViewModelStoreOwner, so repeated calls, including those after
        // re-creation, get the same ViewModel instance.
        ViewModelProvider(this, LandscapeViewModelFactory.instance).get(LandscapeOrganizerViewModel::class.java).setOnResult {
            finishWithResult(it)
        }
    }

    private fun finishWithResult(result: LandscapeOrganizerResult) {
        val intent = Intent()
        // The result's fields go back as extras of an otherwise empty intent, and setResult must
        // run before finish for the caller to receive them.
        result.putLandscapeResultExtras(intent)
        setResult(RESULT_OK, intent)
        finish()
    }

    override fun createFragment(savedInstanceState: Bundle?): LandscapeOrganizerFragment {
        val fragment = LandscapeOrganizerFragment()
        // The launch extras are handed on unchanged as the fragment's arguments.
        fragment.arguments = intent.extras
        fragment.viewModel.add(createListener { onFragmentReady(it) })
        return fragment
    }

    override fun onHostCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.tv_landscape_organizer_activity)

        Logger.info("TvLandscapeOrganizerActivity", "doCreate: %s", intent)

        // The fragment already exists after a re-creation, so subscribe to its result right away
        if (supportFragmentManager.findFragmentById(R.id.fragment_container) != null) observeOrganizerResult()
    }
}
