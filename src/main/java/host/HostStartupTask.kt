package host

import i18n.Localizer
import rs.lib.mp.task.Task3

/**
 * The host's part of the startup: loads the locale strings.
 */
class HostStartupTask : Task3() {
    override fun doInit() {
        val localeTask = Localizer.localeLoadTask
        if (localeTask != null) {
            add(localeTask)
        }
    }
}
