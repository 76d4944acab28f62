/*
 * Declares the Spine operations as an interface of plain values, strings and arrays. Calls on a
 * loaded skeleton take its int id together with an MpPixiRenderer, while per-object calls take
 * only a long handle. animStateSetAnimation, animStateAddAnimation, animStateSetEmptyAnimation,
 * animStateAddEmptyAnimation and animStateGetCurrent return longs, the type the trackEntry calls
 * take. Void calls that take a float array, such as getBounds and getBonePosition, have no return
 * value, so the array is their only way to hand data back.
 */
package v5;

import rs.lib.mp.pixi.MpPixiRenderer;
import rs.lib.mp.spine.SpineAnimationStateListener;

/**
 * The Spine runtime: skeletons and animation data are loaded by id per renderer; skeletons, animation
 * states, track entries and animation data are long handles.
 */
public interface NativeSpine {
    void renderSkeleton(int renderer, MpPixiRenderer pixiRenderer, int color);

    /**
     * Takes a url, tokens, raw data and headers, and returns an int, the type of id that
     * freeSkeleton, update, setColor and the other id-based calls take.
     */
    int loadSkeleton(MpPixiRenderer pixiRenderer, String url, String[] tokens, byte[] data, byte[][] headers, long[] result);

    int freeSkeleton(int id, MpPixiRenderer pixiRenderer);

    void setSkeleton(int id, MpPixiRenderer pixiRenderer, String skinName, long[] state);

    void update(int id, MpPixiRenderer pixiRenderer, float delta);

    void setColor(int id, MpPixiRenderer pixiRenderer, float[] startColor, float[] endColor);

    void skeletonSetSkin(long skeleton, String skin);

    void skeletonSetToSetupPose(long skeleton);

    void skeletonSetAttachment(long skeleton, String name, String value);

    void skeletonSetScaleX(long skeleton, float scale);

    void skeletonSetScaleY(long skeleton, float scale);

    /**
     * A listener can be set on one track entry here or on a whole animation state with
     * animStateSetListener; both calls also take the renderer.
     */
    void trackEntrySetListener(long trackEntry, MpPixiRenderer pixiRenderer, SpineAnimationStateListener listener);

    void trackEntrySetAlpha(long trackEntry, float value);

    void trackEntrySetTrackEnd(long trackEntry, float time);

    void animDataAddEvent(long animData, String eventName, int time, String event);

    void trackEntrySetLoop(long trackEntry, boolean loop);

    /**
     * Unlike animStateAddAnimation, this takes no delay; both pick the animation by listId and
     * pass the renderer together with its id.
     */
    long animStateSetAnimation(long animationState, MpPixiRenderer pixiRenderer, int rendererId, String listId, boolean isQueued);

    long animStateAddAnimation(long animationState, MpPixiRenderer pixiRenderer, int rendererId, String listId, boolean isQueued, float delay);

    /**
     * Of the empty-animation calls, only this one returns nothing and takes no track, unlike
     * animStateSetEmptyAnimation and animStateAddEmptyAnimation.
     */
    void animStateSetEmptyAnimations(long animationState, MpPixiRenderer pixiRenderer, float delay);

    long animStateAddEmptyAnimation(long animationState, MpPixiRenderer pixiRenderer, int track, float delay, float duration);

    void animStateEnableQueue(long animationState);

    void trackEntrySetAnimationStart(long trackEntry, float time);

    void trackEntrySetAnimationEnd(long trackEntry, float time);

    void trackEntrySetTrackTime(long trackEntry, float time);

    void trackEntrySetDelay(long trackEntry, float time);

    void trackEntrySetReverse(long trackEntry, boolean reverse);

    void animStateDisableQueue(long animationState);

    void trackEntrySetTimeScale(long trackEntry, float timeScale);

    void trackEntrySetMixTime(long trackEntry, float time);

    void trackEntrySetShortestRotation(long trackEntry, boolean rotation);

    String skeletonGetSkin(long skeleton);

    long animStateSetEmptyAnimation(long animationState, MpPixiRenderer pixiRenderer, int track, float mixDuration);

    void animStateClearTracks(long animationState);

    void animStateSetTimeScale(long animationState, float timeScale);

    void animStateSetListener(long animationState, MpPixiRenderer pixiRenderer, SpineAnimationStateListener listener);

    void animStateClearTrack(long animationState, int track);

    /**
     * This is the only boolean query on a track entry; the other trackEntryGet calls return floats
     * or, for the animation name, a String.
     */
    boolean trackEntryIsComplete(long trackEntry);

    void setColorForSlot(int id, MpPixiRenderer pixiRenderer, String slotName, float[] startColor, float[] endColor, boolean isColored);

    void setColorForAttachment(int id, MpPixiRenderer pixiRenderer, String attachmentName, float[] attachmentProperties);

    void attachSkeletonToSlot(int id, MpPixiRenderer pixiRenderer, String target, String source, float w, float h, float pivotX, float pivotY, float scaleY, float rotation, float filter, int mirror, int color, float alpha, boolean flag);

    int getSlotAtlasRegion(int id, MpPixiRenderer pixiRenderer, String slotName, float[] out);

    void getBounds(int id, MpPixiRenderer pixiRenderer, int skinStart, float[] skinEnd);

    boolean animStateHasAnimation(long animationState, MpPixiRenderer pixiRenderer, String boneName);

    float trackEntryGetAnimationStart(long animationState);

    float trackEntryGetAnimationEnd(long animationState);

    float trackEntryGetTrackRemainingTime(long animationState);

    float trackEntryGetTrackTime(long animationState);

    void trackEntrySetMixDuration(long trackEntry, float duration);

    long animStateGetCurrent(long animationState, int track);

    String trackEntryGetAnimationName(long trackEntry);

    void trackEntrySetAnimationLast(long trackEntry, float time);

    void getBonePosition(int id, MpPixiRenderer pixiRenderer, String boneName, float[] position);

    /**
     * Sets a duration for the pair of name and animName, while animDataSetDefaultMix takes a
     * single time with no names.
     */
    void animDataSetMix(long animData, String name, String animName, float duration);

    void animDataSetDefaultMix(long animData, float time);
}
