/*
 * Holds MovieClipPlayers keyed by name and shows only the selected one's movie clip as a child.
 * Tracks come from the constructor clips or from addTrack. selectTrackByName swaps the visible
 * clip and stops the old one. removeAllTracks, which also runs before children are disposed,
 * disposes every track and clears the selection.
 */
package ui.widgets

import core.Log
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.MovieClipPlayer
import rs.lib.mp.pixi.SubTextureAnimation

class TrackStack(clips: Array<SubTextureAnimation>): DisplayContainer() {

	private val tracksByName = HashMap<String, MovieClipPlayer>()
	private var selectedName: String? = null

	init {
		addClips(clips)
	}

	override fun doBeforeChildrenDispose() {
		removeAllTracks()
	}

	fun addTrack(track: MovieClipPlayer) {
		val name = track.getName()
		// Unnamed or duplicate-named tracks are only logged and dropped, so the first track under
		// a name is kept.
		if (name == null) {
			Log.warning("TrackStack.add(), name missing, track.mc=${track.movieClip}")
			return
		}
		val existing = tracksByName[name]
		if (existing != null) {
			Log.warning("TrackStack.add(), track is already added, name=$name")
			return
		}
		tracksByName[name] = track
		// Compared by value, so a track whose name equals the selection is attached
		// here.
		if (selectedName == name) {
			addChild(track.movieClip)
		}
	}

	val selectedTrack: MovieClipPlayer?
		get() {
			val name = selectedName ?: return null
			return tracksByName[name]
		}

	fun requireTrack(name: String): MovieClipPlayer {
		return checkNotNull(getTrack(name))
	}

	fun getTrack(name: String): MovieClipPlayer? {
		return tracksByName[name]
	}

	fun removeAllTracks() {
		val selectedTrack = selectedTrack
		if (selectedTrack != null) {
			removeChild(selectedTrack.movieClip)
		}
		for (key in tracksByName.keys) {
			val track = tracksByName[key]
			if (track == null) continue
			val mc = track.movieClip
			// Each track must be disposed on its movie clip's thread, or this throws.
			if (!mc.threadController.isCurrentThread()) {
				throw IllegalStateException("not an mc thread")
			}
			track.dispose()
		}
		tracksByName.clear()
		selectedName = null
	}


	fun selectTrack(track: MovieClipPlayer) {
		selectTrackByName(track.getName())
	}


	private fun addClips(clips: Array<SubTextureAnimation>) {
		for (clip in clips) {
			addTrack(MovieClipPlayer(clip))
		}
	}

	fun selectTrackByName(name: String?): MovieClipPlayer {
		check(!isDisposed) { "Disposed" }
		if (selectedName == name) {
			// Reselecting the current name returns its track unchanged, and with both names null
			// this throws.
			return checkNotNull(tracksByName[selectedName])
		}
		val oldMc = selectedName
		if (oldMc != null) {
			val track = tracksByName[oldMc] ?: error("TrackStack.selectTrackByName(), not found, name=$selectedName")
			track.setRunning(false)
			removeChild(track.movieClip)
		}
		// Selection is cleared before name is checked, so a null or unknown name leaves nothing
		// shown. The new track is added but not started here.
		selectedName = null
		if (name == null) {
			throw IllegalStateException("name is null")
		}

		val track = tracksByName[name] ?: error("track not found, name=$name")
		selectedName = name
		addChild(track.movieClip)
		return track
	}
}
