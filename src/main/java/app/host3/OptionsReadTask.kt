/*
 * After the options are read, queues migration tasks over the read json. The merge and import
 * location tasks are added as "successive" children only when each reports need. The random-seed
 * task is considered only when installVersionCode is below 1184.
 */
package app.host3

import app.migration.ImportLocationsTask
import app.migration.MergeLocationsJsonTask
import app.migration.SaveRandomSeedTask
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.options.Options
import yo.lib.mp.model.options.OptionsLoadTask

class OptionsReadTask(options: Options): OptionsLoadTask(options) {
    override fun doAfterOptionsRead() {
        var mergeTask = MergeLocationsJsonTask(json)
        if (mergeTask.need) {
            add(mergeTask, false, "successive")
        }
        var importTask = ImportLocationsTask(json)
        if (importTask.need) {
            add(importTask, false, "successive")
        }
        if (GeneralOptions.installVersionCode < 1184) {
            var task = SaveRandomSeedTask(json)
            if (task.need) {
                add(task)
            }
        }
    }
}
