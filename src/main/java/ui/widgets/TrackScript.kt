/*
 * Runs a MovieClipPlayer as a Script, playing its frame sequence a set number of times, or looping
 * when repeatCount is -1, and finishing the script when the count reaches zero.
 */
package ui.widgets

import core.Log
import rs.lib.mp.pixi.MovieClipPlayer
import script.Script

class TrackScript(private val track: MovieClipPlayer) : Script() {

	private var repeatCount = 1
	private val playbackListener = object : MovieClipPlayer.PlaybackListener {
		override fun onFrameSequenceEnd(player: MovieClipPlayer) {
			// The completion listener hears every sequence end, even before the script has
			// started.
			completionListener?.onFrameSequenceEnd(player)
			if (!started) return
			if (repeatCount == -1) {
				player.setRunning(isRunning)
				return
			}
			repeatCount--
			if (repeatCount == 0) {
				finish()
			}
		}

	}
	@JvmField
	var completionListener: MovieClipPlayer.PlaybackListener? = null

	override fun onStop() {
		track.setRunning(false)
		track.myListener = null
	}

	override fun onCancel() {
		track.setRunning(false)
		track.myListener = null
	}

	override fun onPauseChanged(value: Boolean) {
		if (!started) return
		track.setRunning(value)
	}

	override fun onStart() {
		if (track.forward) {
			track.gotoStart()
		} else {
			track.gotoEnd()
		}
		track.myListener = playbackListener
		if (repeatCount == -1) {
			// Looping relies on wrapAround, which is set only here, so setRepeatCount(-1) must
			// come before start.
			track.wrapAround = true
		}
		track.setRunning(isRunning)
	}

	fun setRepeatCount(n: Int) {
		if (n == 0) {
			Log.warning("TrackScript.repeatCount(), unexpected repeatCount, n=$n")
			return
		}
		this.repeatCount = n
	}
}
