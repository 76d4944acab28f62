/*
 * Sets up the application process. It installs multidex support before onCreate, and gives
 * WorkManager a default configuration. Host setup runs only in the main process, where the
 * application is attached to Host unless the process name contains ":Metrica", and HostStartup is
 * then started. Configuration changes reach Host only once it reports being initialized.
 */
package yo.host

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.res.Configuration
import android.os.Process
import androidx.multidex.MultiDex
import androidx.work.Configuration as WorkConfiguration
import app.host3.Host
import core.Log
import build.BuildFlags
import startup.HostStartup
import yo.app.R

class YoWindowApplication : Application(), WorkConfiguration.Provider {

    /**
     * Scans the running app processes for the entry whose pid matches this process. Returns null
     * when the list is null or nothing matches. The JVM name differs so the method does not
     * collide with the platform's Application.getProcessName.
     */
    @Suppress("DEPRECATION")
    @JvmName("findProcessName")
    private fun getProcessName(): String? {
        val pid = Process.myPid()
        val manager = getSystemService(ACTIVITY_SERVICE) as ActivityManager
        val processes = manager.runningAppProcesses
        if (processes != null) {
            for (process in processes) {
                if (process.pid == pid) {
                    return process.processName
                }
            }
        }
        return null
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // Runs in attachBaseContext so that classes in secondary dex files can be loaded by the
        // time onCreate and any later code run.
        MultiDex.install(this)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Changes that arrive before Host is initialized are dropped, not queued.
        if (!Host.isInitialized2) return
        Host.onConfigurationChanged(newConfig)
    }

    /**
     * WorkManager starts on demand with this configuration: the library's own initializer is not
     * in the app's manifest.
     */
    override fun getWorkManagerConfiguration(): WorkConfiguration = WorkConfiguration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        Log.info("YoWindowApplication.onCreate(), isMainProcess=${BuildFlags.isMainProcess(this)}")
        // Non-main processes stop here: they get no theme, no Host attachment and no HostStartup.
        if (!BuildFlags.isMainProcess(this)) return
        setTheme(R.style.AppBaseTheme)

        // the host is not attached in the Metrica process
        val processName = getProcessName()
        // A null name, meaning the lookup failed, is treated as a non-Metrica process, so the host
        // is still attached.
        if (processName == null || !processName.contains(":Metrica")) {
            Host.attachApplication(this)
        }

        HostStartup.start()
    }
}
