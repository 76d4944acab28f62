// Stand-in for the native Spine runtime (no .so here): skeletons draw nothing; track entries advance with the frame time and complete, loop and end per their animation's duration.
package v5

import org.json.JSONArray
import org.json.JSONObject
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineAnimationStateListener

/**
 * Animation durations come from the "time" keys of JSON skeleton files; an animation named in no
 * JSON file (binary skeletons) lasts [DEFAULT_DURATION] seconds. Events reach listeners as
 * "complete" at each end of an animation's duration and "end" when an entry leaves its track; an
 * ended entry keeps answering its last times until its skeleton is freed.
 */
object PlainNativeSpine : NativeSpine {
    const val DEFAULT_DURATION = 1f

    private var nextHandle = 1L
    private var nextId = 1

    private class Skeleton(val handle: Long, val bounds: FloatArray) {
        var skin: String? = null
        val attachments = HashMap<String, String>()
        var scaleX = 1f
        var scaleY = 1f
    }

    private class AnimData(val handle: Long, val durations: Map<String, Float>) {
        var defaultMix = 0f
        val mixes = HashMap<String, Float>()
    }

    private class Entry(val handle: Long, val state: State, val trackIndex: Int, val animationName: String, var loop: Boolean, duration: Float) {
        var animationStart = 0f
        var animationEnd = duration
        var animationLast = 0f
        var trackTime = 0f
        var trackEnd = Float.MAX_VALUE
        var delay = 0f
        var timeScale = 1f
        var alpha = 1f
        /**
         * Spine crossfades entries over mixDuration and mixTime, weights tracks by alpha and plays
         * reverse or shortestRotation entries accordingly; here these values, with animationLast,
         * are only stored and change nothing.
         */
        var mixDuration = 0f
        var mixTime = 0f
        var reverse = false
        var shortestRotation = false
        /**
         * Unlike Spine's TrackEntry.isComplete, which compares trackTime with the animation's
         * duration on each call, this flag stays true once set, even after trackEntrySetTrackTime
         * moves the time back.
         */
        var complete = false
        var listener: SpineAnimationStateListener? = null
        val duration get() = animationEnd - animationStart
    }

    private class State(val handle: Long, val data: AnimData) {
        val tracks = HashMap<Int, ArrayList<Entry>>()
        var timeScale = 1f
        var queueEnabled = true
        var listener: SpineAnimationStateListener? = null
    }

    private class Loaded(val skeleton: Skeleton, val state: State, val data: AnimData)

    private val skeletons = HashMap<Long, Skeleton>()
    private val states = HashMap<Long, State>()
    private val entries = HashMap<Long, Entry>()
    private val animData = HashMap<Long, AnimData>()
    private val loaded = HashMap<Int, Loaded>()

    private fun durationsOf(data: Array<ByteArray>): Map<String, Float> {
        val result = HashMap<String, Float>()
        for (bytes in data) {
            val json = try {
                JSONObject(String(bytes, Charsets.UTF_8))
            } catch (e: Exception) {
                continue
            }
            val animations = json.optJSONObject("animations") ?: continue
            for (name in animations.keys()) {
                result[name] = maxTime(animations.get(name))
            }
        }
        return result
    }

    private fun maxTime(value: Any?): Float {
        var max = 0f
        when (value) {
            is JSONObject -> for (key in value.keys()) {
                val v = value.get(key)
                max = if (key == "time" && v is Number) maxOf(max, v.toFloat()) else maxOf(max, maxTime(v))
            }
            is JSONArray -> for (i in 0 until value.length()) max = maxOf(max, maxTime(value.get(i)))
        }
        return max
    }

    /**
     * The setup pose's box from the "skeleton" entry of a JSON skeleton file, y down as the stage
     * draws it: left, top, width, height; zeros for binary skeletons. Without "x" and "y"
     * (placeholders) it stands centred on the root, as their one region does.
     */
    private fun boundsOf(data: Array<ByteArray>): FloatArray {
        for (bytes in data) {
            val skeleton = try {
                JSONObject(String(bytes, Charsets.UTF_8)).optJSONObject("skeleton")
            } catch (e: Exception) {
                null
            } ?: continue
            val width = skeleton.optDouble("width", 0.0).toFloat()
            val height = skeleton.optDouble("height", 0.0).toFloat()
            val x = skeleton.optDouble("x", -width / 2.0).toFloat()
            val y = skeleton.optDouble("y", 0.0).toFloat()
            return floatArrayOf(x, -(y + height), width, height)
        }
        return FloatArray(4)
    }

    private fun durationOf(data: AnimData, name: String): Float = data.durations[name] ?: DEFAULT_DURATION

    private fun newEntry(state: State, track: Int, name: String, loop: Boolean, duration: Float): Entry {
        val entry = Entry(nextHandle++, state, track, name, loop, duration)
        entries[entry.handle] = entry
        return entry
    }

    private fun fire(entry: Entry, name: String) {
        entry.listener?.let { SpineAnimationState.onEvent(it, entry.state.handle, entry.trackIndex, entry.handle, name) }
        entry.state.listener?.let { SpineAnimationState.onEvent(it, entry.state.handle, entry.trackIndex, entry.handle, name) }
    }

    private fun end(entry: Entry) {
        fire(entry, "end")
    }

    private fun setEntry(state: State, track: Int, entry: Entry): Long {
        // Spine interrupts the current entry and mixes it out, firing its "end" only when the mix
        // is over, and sends "dispose" to entries still queued; here every entry on the track gets
        // "end" at once, and no "start", "interrupt" or "dispose" event is ever fired.
        state.tracks.remove(track)?.forEach { end(it) }
        state.tracks[track] = arrayListOf(entry)
        return entry.handle
    }

    private fun addEntry(state: State, track: Int, entry: Entry): Long {
        val queue = state.tracks.getOrPut(track) { ArrayList() }
        if (!state.queueEnabled) queue.forEach { end(it) }
        if (!state.queueEnabled) queue.clear()
        queue.add(entry)
        return entry.handle
    }

    /**
     * Moves the track's current entry on by delta seconds: past its duration it completes, once a
     * cycle when looping; a completed entry gives way to the next queued one, and any entry ends at
     * its trackEnd.
     */
    private fun advance(queue: ArrayList<Entry>, delta: Float) {
        val entry = queue.firstOrNull() ?: return
        var dt = delta * entry.timeScale * entry.state.timeScale
        if (entry.delay > 0f) {
            val used = minOf(entry.delay, dt)
            entry.delay -= used
            dt -= used
        }
        val before = entry.trackTime
        entry.trackTime += dt
        val duration = entry.duration
        // Spine fires at most one "complete" per update, however many loops the delta spans, and a
        // looping zero-length animation completes on every update; here one fires for each cycle
        // passed, and a zero-length entry completes only once.
        if (duration <= 0f) {
            if (!entry.complete) {
                entry.complete = true
                fire(entry, "complete")
            }
        } else if (entry.loop) {
            val cycles = (entry.trackTime / duration).toInt() - (before / duration).toInt()
            for (i in 0 until cycles) {
                entry.complete = true
                fire(entry, "complete")
            }
        } else if (!entry.complete && entry.trackTime >= duration) {
            entry.complete = true
            fire(entry, "complete")
        }
        // Spine starts the next queued entry once the current entry's trackTime reaches the queued
        // entry's delay, so the delay is counted from the current entry's start; here the queued
        // entry waits until the current one completes, and its delay only begins to run after it
        // takes over.
        if (entry.trackTime >= entry.trackEnd || (entry.complete && queue.size > 1)) {
            queue.removeAt(0)
            end(entry)
        }
    }

    override fun renderSkeleton(renderer: Int, pixiRenderer: MpPixiRenderer, color: Int) {
    }

    override fun loadSkeleton(pixiRenderer: MpPixiRenderer, url: String, tokens: Array<String>, data: ByteArray?, headers: Array<ByteArray>, result: LongArray): Int {
        val skeleton = Skeleton(nextHandle++, boundsOf(headers))
        val d = AnimData(nextHandle++, durationsOf(headers))
        val state = State(nextHandle++, d)
        skeletons[skeleton.handle] = skeleton
        animData[d.handle] = d
        states[state.handle] = state
        val id = nextId++
        loaded[id] = Loaded(skeleton, state, d)
        result[0] = skeleton.handle
        result[1] = state.handle
        result[2] = d.handle
        return id
    }

    override fun freeSkeleton(id: Int, pixiRenderer: MpPixiRenderer): Int {
        val l = loaded.remove(id) ?: return 0
        skeletons.remove(l.skeleton.handle)
        states.remove(l.state.handle)
        animData.remove(l.data.handle)
        entries.values.removeIf { it.state === l.state }
        return id
    }

    override fun setSkeleton(id: Int, pixiRenderer: MpPixiRenderer, skinName: String?, state: LongArray) {
        val l = loaded[id] ?: return
        l.skeleton.skin = skinName
        state[0] = l.skeleton.handle
        state[1] = l.state.handle
        state[2] = l.data.handle
    }

    override fun update(id: Int, pixiRenderer: MpPixiRenderer, delta: Float) {
        val l = loaded[id] ?: return
        for (queue in ArrayList(l.state.tracks.values)) advance(queue, delta)
    }

    override fun setColor(id: Int, pixiRenderer: MpPixiRenderer, startColor: FloatArray, endColor: FloatArray) {
    }

    override fun skeletonSetSkin(skeleton: Long, skin: String?) {
        skeletons[skeleton]?.skin = skin
    }

    /**
     * Spine's setToSetupPose resets bones, slots and attachments; here nothing changes, and
     * attachments set by skeletonSetAttachment stay.
     */
    override fun skeletonSetToSetupPose(skeleton: Long) {
    }

    override fun skeletonSetAttachment(skeleton: Long, name: String, value: String) {
        skeletons[skeleton]?.attachments?.put(name, value)
    }

    override fun skeletonSetScaleX(skeleton: Long, scale: Float) {
        skeletons[skeleton]?.scaleX = scale
    }

    override fun skeletonSetScaleY(skeleton: Long, scale: Float) {
        skeletons[skeleton]?.scaleY = scale
    }

    override fun trackEntrySetListener(trackEntry: Long, pixiRenderer: MpPixiRenderer, listener: SpineAnimationStateListener?) {
        entries[trackEntry]?.listener = listener
    }

    override fun trackEntrySetAlpha(trackEntry: Long, value: Float) {
        entries[trackEntry]?.alpha = value
    }

    override fun trackEntrySetTrackEnd(trackEntry: Long, time: Float) {
        entries[trackEntry]?.trackEnd = time
    }

    override fun animDataAddEvent(animData: Long, eventName: String, time: Int, event: String) {
    }

    override fun trackEntrySetLoop(trackEntry: Long, loop: Boolean) {
        entries[trackEntry]?.loop = loop
    }

    override fun animStateSetAnimation(animationState: Long, pixiRenderer: MpPixiRenderer, rendererId: Int, listId: String, isQueued: Boolean): Long {
        val state = states[animationState] ?: return 0L
        return setEntry(state, rendererId, newEntry(state, rendererId, listId, isQueued, durationOf(state.data, listId)))
    }

    override fun animStateAddAnimation(animationState: Long, pixiRenderer: MpPixiRenderer, rendererId: Int, listId: String, isQueued: Boolean, delay: Float): Long {
        val state = states[animationState] ?: return 0L
        val entry = newEntry(state, rendererId, listId, isQueued, durationOf(state.data, listId))
        entry.delay = delay
        return addEntry(state, rendererId, entry)
    }

    override fun animStateSetEmptyAnimations(animationState: Long, pixiRenderer: MpPixiRenderer, delay: Float) {
        val state = states[animationState] ?: return
        for (track in ArrayList(state.tracks.keys)) {
            val entry = newEntry(state, track, "", false, 0f)
            entry.mixDuration = delay
            setEntry(state, track, entry)
        }
    }

    override fun animStateAddEmptyAnimation(animationState: Long, pixiRenderer: MpPixiRenderer, track: Int, delay: Float, duration: Float): Long {
        val state = states[animationState] ?: return 0L
        val entry = newEntry(state, track, "", false, 0f)
        entry.mixDuration = delay
        entry.delay = duration
        return addEntry(state, track, entry)
    }

    override fun animStateEnableQueue(animationState: Long) {
        states[animationState]?.queueEnabled = true
    }

    override fun trackEntrySetAnimationStart(trackEntry: Long, time: Float) {
        entries[trackEntry]?.animationStart = time
    }

    override fun trackEntrySetAnimationEnd(trackEntry: Long, time: Float) {
        entries[trackEntry]?.animationEnd = time
    }

    override fun trackEntrySetTrackTime(trackEntry: Long, time: Float) {
        entries[trackEntry]?.trackTime = time
    }

    override fun trackEntrySetDelay(trackEntry: Long, time: Float) {
        entries[trackEntry]?.delay = time
    }

    override fun trackEntrySetReverse(trackEntry: Long, reverse: Boolean) {
        entries[trackEntry]?.reverse = reverse
    }

    override fun animStateDisableQueue(animationState: Long) {
        states[animationState]?.queueEnabled = false
    }

    override fun trackEntrySetTimeScale(trackEntry: Long, timeScale: Float) {
        entries[trackEntry]?.timeScale = timeScale
    }

    override fun trackEntrySetMixTime(trackEntry: Long, time: Float) {
        entries[trackEntry]?.mixTime = time
    }

    override fun trackEntrySetShortestRotation(trackEntry: Long, rotation: Boolean) {
        entries[trackEntry]?.shortestRotation = rotation
    }

    override fun skeletonGetSkin(skeleton: Long): String? = skeletons[skeleton]?.skin

    override fun animStateSetEmptyAnimation(animationState: Long, pixiRenderer: MpPixiRenderer, track: Int, mixDuration: Float): Long {
        val state = states[animationState] ?: return 0L
        val entry = newEntry(state, track, "", false, 0f)
        entry.mixDuration = mixDuration
        return setEntry(state, track, entry)
    }

    override fun animStateClearTracks(animationState: Long) {
        val state = states[animationState] ?: return
        for (track in ArrayList(state.tracks.keys)) animStateClearTrack(animationState, track)
    }

    override fun animStateSetTimeScale(animationState: Long, timeScale: Float) {
        states[animationState]?.timeScale = timeScale
    }

    override fun animStateSetListener(animationState: Long, pixiRenderer: MpPixiRenderer, listener: SpineAnimationStateListener?) {
        states[animationState]?.listener = listener
    }

    override fun animStateClearTrack(animationState: Long, track: Int) {
        val state = states[animationState] ?: return
        // As in setEntry, queued entries get "end" where Spine would dispose them.
        state.tracks.remove(track)?.forEach { end(it) }
    }

    override fun trackEntryIsComplete(trackEntry: Long): Boolean = entries[trackEntry]?.complete ?: false

    override fun setColorForSlot(id: Int, pixiRenderer: MpPixiRenderer, slotName: String, startColor: FloatArray, endColor: FloatArray, isColored: Boolean) {
    }

    override fun setColorForAttachment(id: Int, pixiRenderer: MpPixiRenderer, attachmentName: String, attachmentProperties: FloatArray) {
    }

    override fun attachSkeletonToSlot(id: Int, pixiRenderer: MpPixiRenderer, target: String, source: String, w: Float, h: Float, pivotX: Float, pivotY: Float, scaleY: Float, rotation: Float, filter: Float, mirror: Int, color: Int, alpha: Float, flag: Boolean) {
    }

    override fun getSlotAtlasRegion(id: Int, pixiRenderer: MpPixiRenderer, slotName: String, out: FloatArray): Int = 0

    override fun getBounds(id: Int, pixiRenderer: MpPixiRenderer, skinStart: Int, skinEnd: FloatArray) {
        // Spine measures bounds from the attachments of the current pose; here the box is the one
        // read at load and is unaffected by animation, skin or scaleX/scaleY.
        loaded[id]?.skeleton?.bounds?.copyInto(skinEnd) ?: skinEnd.fill(0f)
    }

    override fun animStateHasAnimation(animationState: Long, pixiRenderer: MpPixiRenderer, boneName: String): Boolean {
        val durations = states[animationState]?.data?.durations ?: return false
        return durations.isEmpty() || durations.containsKey(boneName)
    }

    override fun trackEntryGetAnimationStart(animationState: Long): Float = entries[animationState]?.animationStart ?: 0f

    override fun trackEntryGetAnimationEnd(animationState: Long): Float = entries[animationState]?.animationEnd ?: 0f

    override fun trackEntryGetTrackRemainingTime(animationState: Long): Float {
        val entry = entries[animationState] ?: return 0f
        return maxOf(0f, entry.duration - entry.trackTime)
    }

    override fun trackEntryGetTrackTime(animationState: Long): Float = entries[animationState]?.trackTime ?: 0f

    override fun trackEntrySetMixDuration(trackEntry: Long, duration: Float) {
        entries[trackEntry]?.mixDuration = duration
    }

    override fun animStateGetCurrent(animationState: Long, track: Int): Long = states[animationState]?.tracks?.get(track)?.firstOrNull()?.handle ?: 0L

    override fun trackEntryGetAnimationName(trackEntry: Long): String? = entries[trackEntry]?.animationName

    override fun trackEntrySetAnimationLast(trackEntry: Long, time: Float) {
        entries[trackEntry]?.animationLast = time
    }

    override fun getBonePosition(id: Int, pixiRenderer: MpPixiRenderer, boneName: String, position: FloatArray) {
        // Spine reports the bone's world position; here it is always zero.
        position.fill(0f)
    }

    override fun animDataSetMix(animData: Long, name: String, animName: String, duration: Float) {
        this.animData[animData]?.mixes?.put("$name:$animName", duration)
    }

    override fun animDataSetDefaultMix(animData: Long, time: Float) {
        this.animData[animData]?.defaultMix = time
    }
}
