/*
 * Exposes a Spine skeletal animation runtime implemented in native code through the NativeSpine
 * interface, as one shared instance with no Java state. The calls form two families. Those keyed
 * by an int id, always paired with the MpPixiRenderer, act on a loaded skeleton as a whole. Those
 * keyed by a long handle act on a native skeleton, animation state, track entry or animation data
 * object directly. The class keeps neither ids nor handles, so callers must hold them and pass
 * each only to calls of its family. Any change to a method's name, parameters or return type must
 * be matched on the native side, because JNI binds each native method by name and the native code
 * reads its arguments by position.
 */
package rs.lib.android;

import rs.lib.mp.pixi.MpPixiRenderer;
import rs.lib.mp.spine.SpineAnimationStateListener;

import v5.NativeSpine;

public final class RsAndroidNativeSpine implements NativeSpine {
    public static final RsAndroidNativeSpine instance;

    static {
        RsAndroidNativeSpine localInstance = new RsAndroidNativeSpine();
        instance = localInstance;
    }

    private RsAndroidNativeSpine() {}

    @Override
    public native void renderSkeleton(int renderer, MpPixiRenderer pixiRenderer, int color);

    /**
     * Returns an int of the same form as the id taken by the id-keyed calls. The long array it
     * also receives is the only parameter through which further values could come back to Java.
     */
    @Override
    public native int loadSkeleton(MpPixiRenderer pixiRenderer, String url, String[] tokens, byte[] data, byte[][] headers, long[] result);

    /**
     * Nothing on the Java side records which ids have been freed, so any such bookkeeping falls to
     * the caller.
     */
    @Override
    public native int freeSkeleton(int id, MpPixiRenderer pixiRenderer);

    @Override
    public native void setSkeleton(int id, MpPixiRenderer pixiRenderer, String skinName, long[] state);

    /**
     * The frame delta goes to native code unchanged; no clamping is done here, so zero or a very
     * large delta is passed as is.
     */
    @Override
    public native void update(int id, MpPixiRenderer pixiRenderer, float delta);

    @Override
    public native void setColor(int id, MpPixiRenderer pixiRenderer, float[] startColor, float[] endColor);

    @Override
    public native void skeletonSetSkin(long skeleton, String skin);

    @Override
    public native void skeletonSetToSetupPose(long skeleton);

    @Override
    public native void skeletonSetAttachment(long skeleton, String name, String value);

    @Override
    public native void skeletonSetScaleX(long skeleton, float scale);

    @Override
    public native void skeletonSetScaleY(long skeleton, float scale);

    /**
     * This call and animStateSetListener hand a Java listener object to native code together with
     * the renderer; the renderer travels with it on each such call.
     */
    @Override
    public native void trackEntrySetListener(long trackEntry, MpPixiRenderer pixiRenderer, SpineAnimationStateListener listener);

    @Override
    public native void trackEntrySetAlpha(long trackEntry, float value);

    @Override
    public native void trackEntrySetTrackEnd(long trackEntry, float time);

    @Override
    public native void animDataAddEvent(long animData, String eventName, int time, String event);

    @Override
    public native void trackEntrySetLoop(long trackEntry, boolean loop);

    /**
     * animStateSetAnimation and animStateAddAnimation differ in signature only by the trailing
     * delay the add form takes. Both return a long of the same form as the trackEntry parameters
     * of the setters and getters below.
     */
    @Override
    public native long animStateSetAnimation(long animationState, MpPixiRenderer pixiRenderer, int rendererId, String listId, boolean isQueued);

    @Override
    public native long animStateAddAnimation(long animationState, MpPixiRenderer pixiRenderer, int rendererId, String listId, boolean isQueued, float delay);

    @Override
    public native void animStateSetEmptyAnimations(long animationState, MpPixiRenderer pixiRenderer, float delay);

    /**
     * The empty-animation calls take a track index, a delay and a duration.
     * animStateSetEmptyAnimations takes no track and returns nothing, while the single-track forms
     * return a long in trackEntry form.
     */
    @Override
    public native long animStateAddEmptyAnimation(long animationState, MpPixiRenderer pixiRenderer, int track, float delay, float duration);

    @Override
    public native void animStateEnableQueue(long animationState);

    @Override
    public native void trackEntrySetAnimationStart(long trackEntry, float time);

    @Override
    public native void trackEntrySetAnimationEnd(long trackEntry, float time);

    @Override
    public native void trackEntrySetTrackTime(long trackEntry, float time);

    @Override
    public native void trackEntrySetDelay(long trackEntry, float time);

    @Override
    public native void trackEntrySetReverse(long trackEntry, boolean reverse);

    @Override
    public native void animStateDisableQueue(long animationState);

    @Override
    public native void trackEntrySetTimeScale(long trackEntry, float timeScale);

    @Override
    public native void trackEntrySetMixTime(long trackEntry, float time);

    @Override
    public native void trackEntrySetShortestRotation(long trackEntry, boolean rotation);

    @Override
    public native String skeletonGetSkin(long skeleton);

    @Override
    public native long animStateSetEmptyAnimation(long animationState, MpPixiRenderer pixiRenderer, int track, float mixDuration);

    @Override
    public native void animStateClearTracks(long animationState);

    @Override
    public native void animStateSetTimeScale(long animationState, float timeScale);

    @Override
    public native void animStateSetListener(long animationState, MpPixiRenderer pixiRenderer, SpineAnimationStateListener listener);

    @Override
    public native void animStateClearTrack(long animationState, int track);

    @Override
    public native boolean trackEntryIsComplete(long trackEntry);

    @Override
    public native void setColorForSlot(int id, MpPixiRenderer pixiRenderer, String slotName, float[] startColor, float[] endColor, boolean isColored);

    @Override
    public native void setColorForAttachment(int id, MpPixiRenderer pixiRenderer, String attachmentName, float[] attachmentProperties);

    /**
     * Every placement value arrives as a separate float, with mirror and color as ints and alpha
     * as a float. A caller that passes these out of order gets no error here, only wrong values on
     * the native side.
     */
    @Override
    public native void attachSkeletonToSlot(int id, MpPixiRenderer pixiRenderer, String target, String source, float w, float h, float pivotX, float pivotY, float scaleY, float rotation, float filter, int mirror, int color, float alpha, boolean flag);

    @Override
    public native int getSlotAtlasRegion(int id, MpPixiRenderer pixiRenderer, String slotName, float[] out);

    @Override
    public native void getBounds(int id, MpPixiRenderer pixiRenderer, int skinStart, float[] skinEnd);

    @Override
    public native boolean animStateHasAnimation(long animationState, MpPixiRenderer pixiRenderer, String boneName);

    @Override
    public native float trackEntryGetAnimationStart(long animationState);

    @Override
    public native float trackEntryGetAnimationEnd(long animationState);

    @Override
    public native float trackEntryGetTrackRemainingTime(long animationState);

    @Override
    public native float trackEntryGetTrackTime(long animationState);

    @Override
    public native void trackEntrySetMixDuration(long trackEntry, float duration);

    /**
     * Returns a long in trackEntry form for the given track index, which can then be passed to the
     * trackEntry getters and setters.
     */
    @Override
    public native long animStateGetCurrent(long animationState, int track);

    @Override
    public native String trackEntryGetAnimationName(long trackEntry);

    @Override
    public native void trackEntrySetAnimationLast(long trackEntry, float time);

    /**
     * Declared void, so any position it produces can only reach Java through the float array
     * passed in.
     */
    @Override
    public native void getBonePosition(int id, MpPixiRenderer pixiRenderer, String boneName, float[] position);

    /**
     * Takes two animation names and a duration, whereas animDataSetDefaultMix takes only a time
     * with no names.
     */
    @Override
    public native void animDataSetMix(long animData, String name, String animName, float duration);

    @Override
    public native void animDataSetDefaultMix(long animData, float time);
}
