/*
 * Converts a parsed skeleton source tree into the runtime armature model. buildArmatureSet builds
 * each armature in turn, and each armature gets its bones, a list of display references, a skin
 * whose displays may create slots, and its animations. Slots are registered in the one Container
 * that buildArmatureSet creates and passes down. Frame counts become milliseconds using the
 * skeleton's frame rate. Each timeline's frames are then given start positions, and its last frame
 * is stretched to the animation's end. A missing required value throws IllegalStateException
 * through error().
 */
package app.armature2

import app.armature.data.AnimationData
import app.armature.data.ArmatureData
import app.armature.data.BoneData
import app.armature.data.BoneFrame
import app.armature.data.BoneTimeline
import app.armature.data.Container
import app.armature.data.DisplayData
import app.armature.data.Frame
import app.armature.data.FrameTimeline
import app.armature.data.SkinData
import app.armature.data.SlotData
import app.armature.data.TransformData
import app.armature.data.TransformFrame
import app.armature.data.TransformTimeline
import app.armature.processing.ArmatureFinalizer
import app.armature.source.AnimationSource
import app.armature.source.ArmatureSource
import app.armature.source.BoneSource
import app.armature.source.DisplaySource
import app.armature.source.FrameSource
import app.armature.source.SkeletonSource
import app.armature.source.SkinSource
import app.armature.source.SlotSource
import app.armature.source.TimelineSource
import app.armature.source.TransformSource
import geom.Vector2
import core.Log
import kotlin.math.min
import kotlin.math.roundToInt

object ArmatureDataConverter {
    /**
     * The build order is fixed: bones, then display references, then the skin, then animations.
     * Animations come last because buildAnimation passes this partly built armatureData to
     * ArmatureFinalizer, so bones, displays and skin must already be present. A null source
     * throws.
     */
    private fun buildArmature(source: ArmatureSource?, container: Container, frameRate: Int, isGlobal: Boolean): ArmatureData {
        val armature = source ?: error("Required value was null.")
        val armatureData = ArmatureData()
        armatureData.name = armature.getName()

        val boneCount = armature.getBoneCount()
        for (index in 0 until boneCount) {
            // A null bone from getBone makes buildBone throw, which aborts the whole armature.
            armatureData.addBone(buildBone(armature.getBone(index), isGlobal))
        }

        // The skin is required, so an armature with no skin fails conversion instead of getting an
        // empty skin.
        val skin = armature.getSkin() ?: error("Required value was null.")
        val displayCount = skin.getDisplayCount()
        for (index in 0 until displayCount) {
            val display = skin.getDisplay(index) ?: error("Required value was null.")
            // Each skin display is converted twice. Here it becomes a name-and-parent-only
            // DisplayData. buildSkinData below makes a separate DisplayData that also carries the
            // slot.
            armatureData.addDisplay(buildDisplayRef(display))
        }

        // Every display with a slot adds that slot to the shared container as a side effect.
        armatureData.setSkin(buildSkinData(skin, container))

        val animationCount = armature.getAnimationCount()
        for (index in 0 until animationCount) {
            val animation = armature.getAnimation(index) ?: error("Required value was null.")
            armatureData.addAnimation(buildAnimation(animation, armatureData, frameRate, isGlobal))
        }

        return armatureData
    }

    private fun buildBone(source: BoneSource?, isGlobal: Boolean): BoneData {
        val bone = source ?: error("Required value was null.")
        val boneData = BoneData()
        boneData.name = bone.getName()
        boneData.setParent(bone.getParent())
        boneData.setLength(bone.getLength())
        boneData.scaleMode = bone.getScaleMode()
        boneData.fixedRotation = bone.getFixedRotation()
        // A null source transform leaves boneData.transform at its defaults, because
        // applyTransform returns early. No pivot is passed, so bones get no pivot parsing.
        applyTransform(bone.getTransform(), boneData.transform)
        if (isGlobal) {
            // The global transform is copied only after the local transform is filled, so both
            // start out equal.
            boneData.getGlobal().copy(boneData.transform)
        }
        return boneData
    }

    private fun buildSlot(source: SlotSource, container: Container): SlotData {
        val slot = SlotData()
        slot.setName(source.getName() ?: error("Required value was null."))
        slot.setType(source.getType() ?: error("Required value was null."))
        // Each slot gets its own new pivot vector. applyTransform writes into it in place.
        slot.pivot = Vector2()

        val transform = source.getTransform()
        val isArmature = "armature" == slot.getType()
        // Slots of type "armature" keep their default transform and the fresh pivot. All other
        // slots take both from the source.
        if (!isArmature) {
            applyTransform(transform, slot.transform, slot.pivot)
        }

        // Every slot is registered in the container, armature slots included.
        container.addSlot(slot)
        return slot
    }

    private fun buildSkinData(source: SkinSource, container: Container): SkinData {
        val skin = SkinData()
        skin.setName(source.getName() ?: error("Required value was null."))

        val displayCount = source.getDisplayCount()
        for (index in 0 until displayCount) {
            val display = source.getDisplay(index) ?: error("Required value was null.")
            skin.addDisplay(buildDisplay(display, container))
        }

        return skin
    }

    private fun buildDisplay(source: DisplaySource, container: Container): DisplayData {
        val display = DisplayData()
        display.name = source.getName()
        display.parent = source.getParent()
        val slot = source.getSlot()
        if (slot != null) {
            display.setSlot(buildSlot(slot, container))
        }
        return display
    }

    private fun buildDisplayRef(source: DisplaySource): DisplayData {
        val display = DisplayData()
        display.name = source.getName()
        display.parent = source.getParent()
        return display
    }

    /**
     * Bone frames carry timing, visibility and display index, but no transform.
     */
    private fun buildFrame(source: FrameSource, frameRate: Int): BoneFrame {
        val frame = BoneFrame()
        applyFrameTiming(source, frame, frameRate)
        frame.setVisible(!source.isHidden())
        frame.setDisplayIndex(source.getDisplayIndex())
        return frame
    }

    private fun applyFrameTiming(source: FrameSource, frame: Frame, frameRate: Int) {
        val duration = source.getDuration() ?: error("Required value was null.")
        // Duration is given in frames, stored in milliseconds
        frame.setDuration((duration.toFloat() * 1000f / frameRate).toInt())
        frame.setEvent(source.getEvent())
        frame.setSound(source.getSound())
    }

    private fun buildBoneTimeline(source: TimelineSource, duration: Int, frameRate: Int): BoneTimeline {
        val timeline = BoneTimeline()
        timeline.setName(source.getName())
        timeline.setScale(source.getScale())
        timeline.setOffset(source.getOffset())
        // The duration passed in is the animation's duration in milliseconds, so computeFrameTimes
        // stretches the last frame to the animation's end.
        timeline.setDuration(duration)
        val frameCount = source.getFrameCount()
        for (index in 0 until frameCount) {
            val frame = source.getFrame(index) ?: error("Required value was null.")
            timeline.addFrame(buildFrame(frame, frameRate))
        }
        computeFrameTimes(timeline)
        return timeline
    }

    /**
     * Frame positions are running sums of the earlier durations. For example, durations 100, 50
     * and 80 in a 300 ms timeline give positions 0, 100 and 150. The last frame's duration then
     * becomes 300 − 150 = 150, and its own 80 is discarded. A timeline with no frames is left
     * untouched.
     */
    private fun computeFrameTimes(timeline: FrameTimeline) {
        var start = 0
        var last: Frame? = null
        for (item in timeline.getFrames()) {
            // Every timeline item must be a Frame, or the cast throws ClassCastException.
            last = item as Frame
            last.setPosition(start)
            start += last.getDuration()
        }
        // The last frame lasts until the end of the timeline
        if (last != null) {
            // If the earlier frames sum past the timeline's duration, this value goes negative. No
            // clamp is applied.
            last.setDuration(timeline.getDuration() - last.getPosition())
        }
    }

    /**
     * A null source changes nothing, not even the pivot. A null transform skips only the transform
     * part, and the pivot is still parsed when one is given.
     */
    private fun applyTransform(source: TransformSource?, transform: TransformData?, pivot: Vector2? = null) {
        val values = source ?: return
        if (transform != null) {
            transform.x = values.getX()
            transform.y = values.getY()
            // Degrees to radians
            transform.skewX = values.getSkewX() * 0.017453292f
            transform.skewY = values.getSkewY() * 0.017453292f
            // Scales are copied as given, with no conversion.
            transform.scaleX = values.getScaleX()
            transform.scaleY = values.getScaleY()
        }

        if (pivot != null) {
            val pivotX = values.getPivotX()
            val pivotY = values.getPivotY()
            // An empty pivotX is logged and then treated like a missing one. An empty pivotY is
            // not logged.
            if ("" == pivotX) {
                Log.error("empty string")
            }
            // A null or empty pivot string becomes NaN, so "30.5" gives 30.5f and "" gives NaN. A
            // non-numeric string makes toFloat throw NumberFormatException.
            pivot.getData()[0] = if (pivotX == null || "" == pivotX) Float.NaN else pivotX.toFloat()
            pivot.getData()[1] = if (pivotY == null || "" == pivotY) Float.NaN else pivotY.toFloat()
        }
    }

    private fun buildTransformFrame(source: FrameSource, frameRate: Int, isGlobal: Boolean): TransformFrame {
        val frame = TransformFrame()
        applyFrameTiming(source, frame, frameRate)
        frame.setVisible(!source.isHidden())
        // Transform frames pass their own pivot, so their pivot strings are parsed as well.
        applyTransform(source.getTransform(), frame.transform, frame.getPivot())
        if (isGlobal) {
            frame.global.copy(frame.transform)
        }
        // Scale offsets are copied raw into the frame's vector.
        frame.getScaleOffset().getData()[0] = source.getScaleOffsetX()
        frame.getScaleOffset().getData()[1] = source.getScaleOffsetY()
        return frame
    }

    private fun buildTransformTimeline(source: TimelineSource, duration: Int, frameRate: Int, isGlobal: Boolean): TransformTimeline {
        val timeline = TransformTimeline()
        timeline.setName(source.getName())
        timeline.setScale(source.getScale())
        timeline.setOffset(source.getOffset())
        // The timeline pivot is written directly from the source, without the null and empty
        // handling that frame pivots get.
        timeline.getPivot().getData()[0] = source.getPivotX()
        timeline.getPivot().getData()[1] = source.getPivotY()
        timeline.setDuration(duration)
        val frameCount = source.getFrameCount()
        for (index in 0 until frameCount) {
            val frame = source.getFrame(index) ?: error("Required value was null.")
            timeline.addFrame(buildTransformFrame(frame, frameRate, isGlobal))
        }
        computeFrameTimes(timeline)
        return timeline
    }

    fun buildAnimation(animation: AnimationSource, armatureData: ArmatureData, frameRate: Int, isGlobal: Boolean): AnimationData {
        val animationData = AnimationData()
        animationData.setName(animation.getName() ?: error("Required value was null."))
        animationData.setFrameRate(frameRate)
        // Animation duration uses roundToInt while frame durations truncate. For example, 50
        // frames at 24 fps give 2083.33, which becomes 2083 ms. Summed frame durations can
        // therefore fall slightly short of this value.
        animationData.setDuration((animation.getDuration() * 1000f / frameRate).roundToInt())
        animationData.setLoop(animation.getLoop())
        animationData.setScale(animation.getScale())
        // Auto-tween is always switched on, whatever the source says.
        animationData.setAutoTween(true)

        val frameCount = animation.getFrameCount()
        for (index in 0 until frameCount) {
            val frame = animation.getFrame(index) ?: error("Required value was null.")
            // Animation-level frames are transform frames positioned against the whole animation
            // duration.
            animationData.addFrame(buildTransformFrame(frame, frameRate, isGlobal))
        }
        computeFrameTimes(animationData)

        // Shortest final frame over all timelines
        var lastFrameDuration = animationData.getDuration()
        // The starting value is the full duration, so with no non-empty timelines and no frames
        // the result equals the animation duration.
        val timelineCount = animation.getTimelineCount()
        for (index in 0 until timelineCount) {
            val transformSource = animation.getTimeline(index) ?: error("Required value was null.")
            // Each timeline gets the animation's duration, so its last frame runs to the
            // animation's end before the minimum is taken.
            val transformTimeline = buildTransformTimeline(transformSource, animationData.getDuration(), frameRate, isGlobal)
            val transformFrames = transformTimeline.getFrames()
            // Transform timelines with no frames are left out, like the bone timelines below.
            if (transformFrames.size > 0) {
                // For example, last-frame durations of 300 and 120 leave a running minimum of 120.
                lastFrameDuration = min(lastFrameDuration, (transformFrames[transformFrames.size - 1] as Frame).getDuration())
                animationData.addTransformTimeline(transformTimeline)
            }

            // The same source index is read again and converted into a bone timeline, so each
            // source timeline can feed both lists.
            val boneSource = animation.getTimeline(index) ?: error("Required value was null.")
            val boneTimeline = buildBoneTimeline(boneSource, animationData.getDuration(), frameRate)
            val boneFrames = boneTimeline.getFrames()
            // An empty bone timeline is neither added nor counted in the minimum.
            if (boneFrames.size > 0) {
                lastFrameDuration = min(lastFrameDuration, (boneFrames[boneFrames.size - 1] as Frame).getDuration())
                animationData.addBoneTimeline(boneTimeline)
            }
        }

        val frames = animationData.getFrames()
        // The animation's own last frame joins the minimum. With a duration of 1000, a timeline
        // minimum of 200 and a final frame of 150, the result is 150.
        animationData.setLastFrameDuration(
            if (frames.size != 0) min(lastFrameDuration, (frames[frames.size - 1] as Frame).getDuration()) else lastFrameDuration
        )
        // Finalization runs only after all frames and timelines are added and the last-frame
        // duration is set.
        ArmatureFinalizer.transformAnimationData(animationData, armatureData, isGlobal)
        return animationData
    }

    fun buildArmatureSet(armature: SkeletonSource): Container {
        // One frame rate, read once, converts timing for every armature and animation in the set.
        val frameRate = armature.getFrameRate()
        val container = Container()
        container.setName(armature.getName())
        val armatureCount = armature.getArmatureCount()
        for (index in 0 until armatureCount) {
            // Every armature from this entry point is built with global transforms. A null
            // armature from getArmature throws inside buildArmature.
            container.addArmature(buildArmature(armature.getArmature(index), container, frameRate, true))
        }
        return container
    }
}
