/*
 * Loads one LocationInfo from the options database on a background thread. For a district it also
 * loads the city record, inside the same transaction. The parsed objects are then posted to the
 * main thread, where the city goes into LocationInfoCache before the location. The task finishes
 * only through an explicit done() or errorFinish(). When an info was found and the manager is
 * running, finishing forces a full manager delta.
 */
package yo.lib.mp.model.location

import app.services.CrashlyticsFacade
import core.Log
import core.Platform
import rs.lib.mp.RsError
import rs.lib.mp.task.ScopedTask
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.database.MpOptionsDatabaseAccess

class LocationInfoDbLoadTask(val id: String) : ScopedTask(Platform.backgroundThread()) {
    var info: LocationInfo? = null

    init {
        // Auto-finish is off because the result reaches the cache later, in a main-thread post, so
        // the task must stay open until done() runs there.
        isAutoFinish = false
    }

    override fun doAfterFinish() {
        super.doAfterFinish()
        // The loaded info is dropped once finishing completes, so it does not outlive the task.
        info = null
    }

    /**
     * On finish, a started manager gets a full delta so all listeners refresh after a load that
     * found the info.
     */
    override fun doFinish(e: TaskEvent) {
        val manager = YoModel.locationManager
        if (manager.isStarted && info != null) {
            val delta = manager.requestDelta()
            delta.setAll(true)
            manager.apply()
        }
    }

    override fun doRetry(first: Boolean) {
        super.doRetry(first)
    }

    override fun doRun() {
        try {
            val transaction = DbTransaction(id)
            transaction.run()

            // A cancelled task returns without calling done() or errorFinish().
            if (isCancelled) return

            val error = transaction.error
            if (error != null) {
                errorFinish(error)
                return
            }

            val info = transaction.info
            if (info == null) {
                // A missing record is not an error, so the task finishes normally with info still
                // null.
                done()
                return
            }

            // The cache is filled on the main thread
            Platform.mainThread().post {
                // The city is put first because put() throws for a district whose city is not
                // cached.
                val cityInfo = transaction.cityInfo
                if (cityInfo != null) {
                    LocationInfoCache.put(cityInfo)
                }
                LocationInfoCache.put(info)
                this.info = info
                done()
            }
        } catch (e: Exception) {
            Log.error(e.stackTraceToString())
            throw e
        }
    }

    class DbTransaction(val id: String) : Runnable {
        var error: RsError? = null
        var info: LocationInfo? = null
        var cityInfo: LocationInfo? = null

        override fun run() {
            val db = MpOptionsDatabaseAccess.INSTANCE.db
            try {
                db.transaction {
                    // Any exception inside the block rolls back the transaction, so this rollback
                    // callback is where the error is recorded.
                    afterRollback {
                        CrashlyticsFacade.recordException(IllegalStateException("jsonMap transaction error, LocationInfo was not loaded, id=${id}."))
                        error = RsError("error", "Error")
                    }
                    afterCommit {
                    }
                    try {

                        val record = db.locationQueries.get(id).executeAsOneOrNull()
                        // With no record, info and error both stay null.
                        if (record == null) return@transaction
                        val info = LocationInfo.parseJsonString(record.json)
                        // info is assigned before the null check, so a parse failure leaves info
                        // null and error set.
                        this@DbTransaction.info = info
                        if (info == null) {
                            error = RsError("error", "Parse location json error")
                            return@transaction
                        }

                        if (info.serverInfo.isDistrict) {
                            val cityId = LocationId.normalizeId(info.serverInfo.requireCityId())
                            val cityRecord = db.locationQueries.get(cityId).executeAsOneOrNull()
                            if (cityRecord == null) {
                                error = RsError("city not found for $cityId")
                                return@transaction
                            }
                            val cityInfo = LocationInfo.parseJsonString(cityRecord.json)
                            info.cityInfo = cityInfo
                            this@DbTransaction.cityInfo = cityInfo
                            if (cityInfo == null) {
                                error = RsError("error", "Parse json error")
                                return@transaction
                            }
                        }
                    } catch (e: Exception) {
                        Log.error(e.stackTraceToString())
                        throw e
                    }
                }
            } catch (t: Exception) {
                CrashlyticsFacade.recordException(t)
            }
        }
    }
}
