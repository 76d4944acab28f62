package migration

import app.migration.FixAerisStationPrefixesTask
import rs.lib.mp.task.Task3
import yo.lib.mp.model.options.GeneralSettings

/**
 * Adds the one-time data migrations that have not run yet to the startup checks.
 */
class MigrationTask {
    fun addTasks(parent: Task3) {
        if (!GeneralSettings.isFixAerisStationPrefixesMigrated()) {
            parent.add(FixAerisStationPrefixesTask())
        }
    }
}
