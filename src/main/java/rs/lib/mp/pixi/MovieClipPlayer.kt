/*
 * Steps a SubTextureAnimation one frame per timer tick, forward or backward between one-based
 * start and end frames, and tells a listener when a sequence ends. The constructor stops the
 * clip's own playback, sets the end to the last frame and hooks tick to the timer. setRunning
 * starts or stops ticking, and dispose unhooks tick and disposes the clip.
 */
package rs.lib.mp.pixi

import core.Log
import time.RsTimer

class MovieClipPlayer(mc: SubTextureAnimation) {
	val movieClip: SubTextureAnimation = mc
	@JvmField
	var myListener: PlaybackListener? = null
	var wrapAround = false
	var forward = true
	private var name: String? = null
	private var stopAtEnd = false
	private var endFrame = -1
	private var startFrame = 1
	private val timer = RsTimer(33)

	private fun notifyListener() {
		val l = myListener
		l?.onFrameSequenceEnd(this)
	}

	private fun tick(rsTimer: RsTimer) {
		if (movieClip.parent == null) {
			Log.warning("MovieClipPlayer.tick(), mc is not added to parent, name=" + movieClip.name + ", uin=" + timer.uin)
		}

		// f is the current one-based frame, and gotoFrame takes f-1. With start 1 and end 10,
		// forward, and the clip at index 9, f is 10; if wrapAround is set, f becomes 2 and index 1
		// is shown.
		var f = movieClip.frameIndex + 1
		var finished = false
		if (forward) {
			if (f == endFrame) {
				if (wrapAround) {
					f = startFrame + 1
				}
				else {
					timer.stop()
					if (stopAtEnd) {
						f = startFrame
					}
				}
				finished = true
			}
			else {
				f++
			}
		}
		else {
			if (f == startFrame) {
				if (wrapAround) {
					f = endFrame - 1
				}
				else {
					timer.stop()
					if (stopAtEnd) {
						f = endFrame
					}
				}
				finished = true
			}
			else {
				f--
			}
		}
		// A start frame set above the end frame could push f past endFrame, so it is clamped here.
		if (f > endFrame) {
			Log.warning("frame > myEndFrame, fixed")
			f = endFrame
		}

		movieClip.gotoFrame(f - 1)
		if (finished) {
			notifyListener()
		}
	}

	fun dispose() {
		timer.onTick.remove(::tick)
		timer.stop()
		if (!movieClip.isDisposed) movieClip.dispose()
	}

	fun getName(): String? = this.name ?: movieClip.name

	fun gotoEnd() {
		movieClip.gotoFrame(endFrame - 1)
	}

	fun gotoStart() {
		movieClip.gotoFrame(startFrame - 1)
	}

	fun setEndFrame(i: Int) {
		// -1 means the clip's last frame.
		endFrame = if (i == -1) movieClip.frameCount else i
	}

	fun setFrameRate(i: Int) {
		// The delay is whole milliseconds, so a rate of 30 gives 33 ms.
		timer.setDelay((1000.0f / i).toLong())
	}

	fun setRunning(value: Boolean) {
		timer.setTicking(value)
	}

	fun setStartFrame(i: Int) {
		val frame = if (i == -1) 1 else i
		startFrame = frame
		movieClip.gotoFrame(frame - 1)
	}

	init {
		endFrame = movieClip.frameCount
		movieClip.stop()
		timer.onTick.add(::tick)
	}

	interface PlaybackListener {
		fun onFrameSequenceEnd(player: MovieClipPlayer)
	}
}
