/*
 * Builds horse actors whose display is a track stack of frame animations, one clip per named spec.
 * createClipActors turns a role (0 adult, 1 foal) and an atlas into clips, loading each frame
 * texture by name and setting a scaled pivot, and factory wraps that for MovieClipSource. The
 * clips then go to the constructor, where buildTrackStack wraps them and starts on head_down.
 * createStopWalkAction later picks a stop track by headDown and direction.
 */
package horse

import rs.lib.mp.gl.actor.PhysicsActor
import rs.lib.mp.gl.display.ClipGroup
import movieclip.MovieClipSource
import ui.widgets.TrackScript
import ui.widgets.TrackStack
import rs.lib.mp.pixi.Atlas
import rs.lib.mp.pixi.ScreenDensity
import rs.lib.mp.pixi.SubTextureAnimation
import rs.lib.mp.pixi.TextureRegion
import util.NameHashes

class HorseActor(
    val role: Int,
    clips: Array<SubTextureAnimation>,
) : PhysicsActor(buildTrackStack(clips)) {
    /**
     * name is both the texture prefix for the clip's frames and the track name later selected in
     * the stack.
     */
    class ClipSpec(
        val name: String,
        val frameCount: Int,
    )

    var headDown: Boolean = false

    companion object {
        /**
         * Both spec lists hold the same 14 clip names, so track lookups by name work for either
         * role; only frame counts differ.
         */
        private val adultClipSpecs = arrayOf(
            ClipSpec("graze_left", 81),
            ClipSpec("graze_right", 81),
            ClipSpec("head_down", 21),
            ClipSpec("start_walk_head_down_left", 25),
            ClipSpec("start_walk_head_down_right", 24),
            ClipSpec("stop_walk_head_down_left", 25),
            ClipSpec("stop_walk_head_down_right", 25),
            ClipSpec("start_walk_left", 16),
            ClipSpec("start_walk_right", 16),
            ClipSpec("stop_walk_left", 16),
            ClipSpec("stop_walk_right", 15),
            ClipSpec("turn", 161),
            ClipSpec("walk", 33),
            ClipSpec("walk_head_down", 81),
        )

        private val foalClipSpecs = arrayOf(
            ClipSpec("graze_left", 51),
            ClipSpec("graze_right", 51),
            ClipSpec("head_down", 21),
            ClipSpec("start_walk_head_down_left", 31),
            ClipSpec("start_walk_head_down_right", 31),
            ClipSpec("stop_walk_head_down_left", 31),
            ClipSpec("stop_walk_head_down_right", 31),
            ClipSpec("start_walk_left", 15),
            ClipSpec("start_walk_right", 15),
            ClipSpec("stop_walk_left", 29),
            ClipSpec("stop_walk_right", 29),
            ClipSpec("turn", 283),
            ClipSpec("walk", 49),
            ClipSpec("walk_head_down", 101),
        )

        fun getFoalClipSpecs() = foalClipSpecs

        fun getAdultClipSpecs() = adultClipSpecs

        /**
         * Makes a role's clip source from its atlas.
         */
        val factory = MovieClipSource.Factory { role, atlas -> MovieClipSource { checkNotNull(createClipActors(role, atlas)) } }

        fun createClipActors(
            role: Int,
            atlas: Atlas?,
        ): ClipGroup? {
            // A null atlas gives null instead of clips.
            if (atlas == null) return null
            val result = ArrayList<SubTextureAnimation>()
            val clipSpecs =
                when (role) {
                    0 -> getAdultClipSpecs()
                    1 -> getFoalClipSpecs()
                    else -> throw IllegalStateException("Unexpected role=$role")
                }
            for (spec in clipSpecs) {
                val frames = ArrayList<TextureRegion>()
                // Frames are looked up as name, underscore, then formatIndex(i) for i from 0 to
                // frameCount - 1; a missing frame throws IllegalStateException.
                for (i in 0..spec.frameCount - 1) {
                    frames.add(checkNotNull(atlas.findTexture("${spec.name}_${NameHashes.formatIndex(i)}")))
                }
                val clipAnim = SubTextureAnimation(frames.toTypedArray())
                clipAnim.name = spec.name
                var densityScaleFactor = 1f
                val texture = frames[0].texture
                // The first frame's texture priority is read as a density level; if it is not -1,
                // sizes are scaled by that level's scale divided by level 1's scale.
                val densityScale = texture.priority
                if (densityScale != -1) {
                    val densityManger = ScreenDensity.instance
                    val density = 1
                    densityScaleFactor = densityManger.getScale(densityScale) / densityManger.getScale(density)
                }
                when (role) {
                    0 -> {
                        // With densityScaleFactor 1 the adult pivot is (14.25, 28), with x at
                        // 19.75 for turn.
                        val scale = 0.5f * densityScaleFactor
                        clipAnim.pivotX = 28.5f * scale
                        clipAnim.pivotY = 56f * scale
                        if ("turn" == spec.name) {
                            clipAnim.pivotX += 11f * scale
                        }
                    }
                    1 -> {
                        // With factor 1 the foal pivot is (14.75, 20), and (22.75, 19.5) for turn.
                        val scale = 0.25f * densityScaleFactor
                        clipAnim.pivotX = 59f * scale
                        clipAnim.pivotY = 80f * scale
                        if ("turn" == spec.name) {
                            clipAnim.pivotX += 32f * scale
                            clipAnim.pivotY -= 2f * scale
                        }
                    }
                }
                result.add(clipAnim)
            }

            return ClipGroup(result.toTypedArray())
        }

        private fun buildTrackStack(clips: Array<SubTextureAnimation>): TrackStack {
            val result = TrackStack(clips)
            result.name = "horse_track_stack"
            // Every horse starts on the head_down track.
            result.selectTrackByName("head_down")
            return result
        }
    }

    /**
     * The track stack holding all clips is disposed before the children.
     */
    override fun doBeforeChildrenDispose() {
        trackStack.dispose()
    }

    fun createStopWalkAction(): TrackScript {
        val track =
            if (headDown)
                // direction 1 selects the left variants, and any other value selects the right
                // ones.
                trackStack.selectTrackByName(if (direction == 1) "stop_walk_head_down_left" else "stop_walk_head_down_right")
            else trackStack.selectTrackByName(if (direction == 1) "stop_walk_left" else "stop_walk_right")
        return TrackScript(track)
    }

    val trackStack
        get() = content as TrackStack
}
