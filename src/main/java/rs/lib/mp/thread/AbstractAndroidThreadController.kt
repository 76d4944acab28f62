/*
 * Binds a thread controller to the thread that constructed it and checks calls against that
 * thread, letting every thread pass once the controller is marked disposed. On a mismatch,
 * assertThread logs, records the owning, current and main controller threads with the crash
 * reporter, and then throws. Both dispatchers are fetched from Platform lazily, on first use.
 */
package rs.lib.mp.thread

import app.services.CrashlyticsFacade
import kotlinx.coroutines.CoroutineDispatcher
import core.Log
import core.Platform

/**
 * Thread controller bound to the thread that created it.
 */
abstract class AbstractAndroidThreadController(): ThreadController {
	private val myThread: Thread
	private var disposed: Boolean = false
	override val mainDispatcher: CoroutineDispatcher by lazy { lookupMainDispatcher() }
	override val backgroundDispatcher: CoroutineDispatcher by lazy { lookupBackgroundDispatcher() }

	init {
		myThread = Thread.currentThread()
	}

	private fun lookupMainDispatcher(): CoroutineDispatcher {
		return Platform.mainDispatcher()
	}

	private fun lookupBackgroundDispatcher(): CoroutineDispatcher {
		return Platform.backgroundDispatcher()
	}

	override fun assertThread() {
		if (isAllowedThread()) return
		Log.error("Unexpected thread")
		val reporter = CrashlyticsFacade
		reporter.setString("thread", myThread.toString())
		reporter.setString("currentThread", Thread.currentThread().toString())
		// Assumes the main controller is also of this class; any other type fails this cast with
		// ClassCastException before the throw below.
		val mainThreadController = Platform.mainThreadController() as AbstractAndroidThreadController
		reporter.setString("mainThread", mainThreadController.myThread.toString())
		throw IllegalThreadStateException("Unexpected thread")
	}

	override val isDisposed: Boolean
		get() {
			synchronized(this) {
				return disposed
			}
		}

	override fun markDisposed(value: Boolean) {
		synchronized(this) {
			disposed = true
		}
	}

	override fun isAllowedThread(): Boolean {
		return isDisposed || myThread == Thread.currentThread()
	}

	override fun toString(): String {
		return "thread=" + thread + ", this=" + super.toString()
	}

	val thread: Thread
		get() = myThread

}
