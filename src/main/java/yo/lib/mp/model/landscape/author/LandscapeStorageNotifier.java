package yo.lib.mp.model.landscape.author;

import rs.lib.mp.event.MotionSignal;

public final class LandscapeStorageNotifier {
    public static final LandscapeStorageNotifier INSTANCE = new LandscapeStorageNotifier();
    private static final MotionSignal onMajorChange = new MotionSignal(false, 1, null);

    public final void dispatchMajorChange() {
        onMajorChange.dispatch(null);
    }

    public final MotionSignal getOnMajorChange() {
        return onMajorChange;
    }

    private LandscapeStorageNotifier() {
    }
}
