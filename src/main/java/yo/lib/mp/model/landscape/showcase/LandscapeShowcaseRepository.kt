/*
 * Keeps the in-memory showcase model and moves it to and from the options database through
 * background tasks. Reading runs a ReadTask that queries the showcase row and its groups in one
 * transaction, then applies them to showcaseModel on the main thread. Writing snapshots the model
 * on the main thread into entities, and a WriteTask then replaces the tables with them. Loading is
 * delegated to LoadShowcaseTask, whose finish clears the tracked task and dispatches
 * onShowcaseLoadFinished. Public methods assert the main thread, except deleteShowcaseRecords,
 * which asserts a worker thread.
 */
package yo.lib.mp.model.landscape.showcase

import startup.AppInit
import kotlinx.serialization.SerializationException
import core.Log
import core.Platform
import rs.lib.mp.event.MotionSignal
import rs.lib.mp.json.JsonHelper
import rs.lib.mp.task.ScopedTask
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import app.services.CrashlyticsFacade
import app.storage.Landscape_group
import app.storage.Landscape_showcase
import time.TimeUtils
import yo.lib.mp.model.database.MpOptionsDatabaseAccess
import yo.lib.mp.model.landscape.LoadShowcaseTask

class LandscapeShowcaseRepository {
	/**
	 * Non-null only while a load is tracked; onLoadTaskFinished clears it, so isShowcaseLoading
	 * and requestLoadShowcaseTask use it as the busy flag.
	 */
	private var loadShowcaseTask: LoadShowcaseTask? = null
	/**
	 * Set while a ReadTask is in flight so a second readShowcaseDatabase call returns early
	 * instead of starting a parallel read.
	 */
	private var readShowcaseTask: ReadTask? = null

	@JvmField
	val onReadShowcaseFinished = MotionSignal<Task2>()
	@JvmField
	val onShowcaseLoadFinished = MotionSignal<Task2>()

	/**
	 * Filled in place by ShowcaseModel.read; the only reassignment is ReadTask swapping in an
	 * empty model after a serialization failure.
	 */
	var showcaseModel: ShowcaseModel = ShowcaseModel()
		private set

	/**
	 * Clears the slot before dispatching, so a listener may call requestLoadShowcaseTask again and
	 * get a new task.
	 */
	private val onLoadTaskFinished: Task2.FinishCallback = object : Task2.FinishCallback {
		override fun onFinish(event: TaskEvent) {
			Log.info("LandscapeShowcaseRepository::LoadShowcaseTask: finished")
			loadShowcaseTask = null
			onShowcaseLoadFinished.dispatch(event.task)
		}

	}

	/**
	 * Both deletes share one transaction, so no group rows remain without their showcase row. It
	 * runs synchronously, hence the worker-thread assertion.
	 */
	fun deleteShowcaseRecords() {
		Log.d(LOG_TAG, "deleteShowcaseRecords")
		AppInit.assertWorkerThread()
		val access = MpOptionsDatabaseAccess.INSTANCE
		access.db.transaction {
			access.db.landscapeGroupQueries.deleteAll()
			access.db.landscapeShowcaseQueries.deleteAll()
		}
	}

	fun isShowcaseLoading(): Boolean {
		AppInit.assertMainThread()
		return loadShowcaseTask != null
	}

	fun readShowcaseDatabase() {
		AppInit.assertMainThread()
		if (readShowcaseTask != null) {
			Log.d(LOG_TAG, "readShowcaseDatabase: already running ...")
			return
		}

		val task = ReadTask(this)
		readShowcaseTask = task
		// The slot is cleared before dispatch so listeners of onReadShowcaseFinished can start
		// another read.
		task.onFinishSignal.add{
			Log.d("$LOG_TAG::ReadTask", "finished")
			readShowcaseTask = null
			onReadShowcaseFinished.dispatch(task)
		}
		task.start()
	}

	/**
	 * At most one load task exists. A call while one is tracked returns without applying its
	 * forceVersionCheck, and a tracked task that is not running throws.
	 */
	@JvmOverloads
	fun requestLoadShowcaseTask(forceVersionCheck: Boolean = false) {
		AppInit.assertMainThread()
		Log.d(LOG_TAG, "requestShowcaseTask(): forceVersionCheck=$forceVersionCheck")
		val existing: Task2? = loadShowcaseTask
		if (existing != null) {
			if (!existing.isRunning) {
				throw IllegalStateException("RequestShowcaseTask is not running unexpectedly")
			}

			return
		}
		val task = LoadShowcaseTask(this).apply {
			this.forceVersionCheck = forceVersionCheck
		}
		loadShowcaseTask = task
		task.onFinishCallback = onLoadTaskFinished
		task.start()
	}

	/**
	 * An empty group list throws before any task is built. WriteTask's constructor then snapshots
	 * showcaseModel here, on the main thread.
	 */
	fun writeAsync() {
		AppInit.assertMainThread()
		if (this.showcaseModel.groups.isEmpty()) {
			throw IllegalStateException("Showcase with NO groups is going to be saved")
		}
		if (this.showcaseModel.groups.isEmpty()) {
			CrashlyticsFacade.logException(IllegalStateException("Showcase with NO groups is going to be saved"))
		}
		val task = WriteTask()
		task.start()
	}

	/**
	 * The group JSON and showcase id are captured on the main thread, so the background insert
	 * never touches the model.
	 */
	fun writeGroupAsync(group: GroupModel) {
		AppInit.assertMainThread()
		val extrasJson = JsonHelper.stringify(group.localModel.toJson())
		val showcaseId = showcaseModel.id
		object : ScopedTask(Platform.getTaskScope()) {
			override fun doRun() {
				Log.d(LOG_TAG, "writeGroupAsync: doRun")
				val access = MpOptionsDatabaseAccess.INSTANCE
				access.db.landscapeGroupQueries.insertGroup(group.groupId, showcaseId, "",
					extrasJson)
			}
		}.start()
	}

	/**
	 * Private and holds its host explicitly, so it can clear nothing itself; the finish handler
	 * added in readShowcaseDatabase does that.
	 */
	private class ReadTask(val host: LandscapeShowcaseRepository): ScopedTask(Platform.getTaskScope()) {

		override fun doRun() {
			Log.d("$LOG_TAG::ReadTask", "doRun")
			val task = this
			var foundShowcaseEntity: Landscape_showcase? = null
			var foundGroupList: List<Landscape_group>? = null
			// The showcase row and the group rows are read in one transaction so the pair comes
			// from the same committed state.
			MpOptionsDatabaseAccess.INSTANCE.db.transaction {
				try {
					val showcaseList = MpOptionsDatabaseAccess.INSTANCE.db.landscapeShowcaseQueries.getShowcase().executeAsList()
					// An empty showcase table leaves both results null, so the main-thread step
					// changes nothing.
					if (showcaseList.isNotEmpty()) {
						foundShowcaseEntity = showcaseList[0]
						foundGroupList = MpOptionsDatabaseAccess.INSTANCE.db.landscapeGroupQueries.getGroups().executeAsList()
					}
				}
				catch (e: Exception) {
					// On failure the showcase stays unread
					foundShowcaseEntity = null
					foundGroupList = null
				}
			}
			// The model is touched only on the main thread; the query results cross over through
			// the captured locals.
			Platform.mainThreadController.post {
				val showcaseEntity = foundShowcaseEntity
				if (showcaseEntity != null) {
					// checkNotNull holds because the group list is set in the same branch as the
					// entity. On a SerializationException the model is replaced with an empty one
					// rather than kept as read left it.
					try {
						task.host.showcaseModel
							.read(showcaseEntity, checkNotNull(foundGroupList))
					} catch (e: SerializationException) {
						CrashlyticsFacade.logException(e)
						Log.e(e)
						Log.d(LOG_TAG, "doRun: resetting current model")
						task.host.showcaseModel = ShowcaseModel()
					}
				}
			}
		}
	}

	/**
	 * Inner so its constructor can read the host's showcaseModel on the constructing thread.
	 */
	inner class WriteTask: ScopedTask {
		private val showcaseEntity: Landscape_showcase
		private val groupEntities: MutableList<Landscape_group>

		/**
		 * Builds the entities on the constructing thread so doRun never reads showcaseModel from a
		 * worker thread. The first-load flag is always written as 0.
		 */
		constructor() : super(Platform.getTaskScope()) {
			val model = showcaseModel
			showcaseEntity = Landscape_showcase(
				id = model.id,
				timestamp = checkNotNull(TimeUtils.formatTimestamp(model.timestamp)),
				group_count = model.groupCount,
				is_first_load = 0,
				version_check_timestamp = model.versionCheckTimestamp,
				server_json = model.serverJsonString,
			)
			groupEntities = mutableListOf()
			for (group in model.groups) {
				val groupJsonString = JsonHelper.stringify(group.localModel.toJson())
				groupEntities.add(Landscape_group(
					0,
					group.groupId,
					model.id,
					"",
					local_json = groupJsonString,
				))
			}
		}

		/**
		 * Delete then insert in one transaction, so a failure rolls back to the previous rows and
		 * a success leaves exactly this snapshot.
		 */
		override fun doRun() {
			MpOptionsDatabaseAccess.INSTANCE.db.transaction {
				val showcaseQueries = MpOptionsDatabaseAccess.INSTANCE.db.landscapeShowcaseQueries
				val groupQueries = MpOptionsDatabaseAccess.INSTANCE.db.landscapeGroupQueries

				showcaseQueries.deleteAll()
				groupQueries.deleteAll()
				showcaseQueries.insertShowcase(
					showcaseEntity.id,
					showcaseEntity.timestamp,
					showcaseEntity.group_count,
					0,
					showcaseEntity.version_check_timestamp,
					showcaseEntity.server_json
				)
				// Only group_id, showcase_id and local_json are taken from each entity; the row id
				// given in the constructor is not written.
				for (groupEntity in groupEntities) {
					groupQueries.insertGroup(groupEntity.group_id, groupEntity.showcase_id, "", groupEntity.local_json)
				}
			}
		}

	}

	companion object {
		private const val LOG_TAG = "LandscapeShowcaseRepository"
	}
}
