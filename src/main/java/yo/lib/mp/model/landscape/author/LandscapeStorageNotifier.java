/*
 * Static signal that tells listeners about major landscape storage changes; dispatchMajorChange
 * fires it with a null payload.
 */
package yo.lib.mp.model.landscape.author;

import rs.lib.mp.event.MotionSignal;

public final class LandscapeStorageNotifier {
    public static final LandscapeStorageNotifier INSTANCE = new LandscapeStorageNotifier();
    public static final MotionSignal<Object> onMajorChange = new MotionSignal<>();

    public static void dispatchMajorChange() {
        onMajorChange.dispatch(null);
    }

    public final MotionSignal getOnMajorChange() {
        return onMajorChange;
    }

    private LandscapeStorageNotifier() {
    }
}
