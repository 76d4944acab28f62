/*
 * Starts App Center analytics, crash reporting and in-app distribution for the fragment's
 * application. It then turns distribution on and logs the enabled state once the asynchronous
 * check reports back.
 */
package app.host2

import com.microsoft.appcenter.AppCenter
import com.microsoft.appcenter.analytics.Analytics
import com.microsoft.appcenter.crashes.Crashes
import com.microsoft.appcenter.distribute.Distribute
import core.Log
import app.main.MainFragment
import yo.lib.mp.model.StoreUtil

object AppCenterLauncher {
    fun noOp() {
    }

    fun startAppCenter(fragment: MainFragment) {
        AppCenter.start(
            fragment.requireActivity().application,
            StoreUtil.getMicrosoftAppcenterAppSecret(),
            Analytics::class.java,
            Crashes::class.java,
            Distribute::class.java
        )

        Distribute.setEnabled(true);

        // isEnabled returns a future, so the log runs when it resolves, and the value it logs may
        // be null.
        Distribute.isEnabled().thenAccept(::logDistributeEnabled)
    }

    private fun logDistributeEnabled(enabled: Boolean?) {
        Log.i("Distribute enabled=$enabled")
    }
}
