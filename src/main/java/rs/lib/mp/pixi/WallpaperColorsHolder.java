/*
 * Keeps the latest WallpaperColors and dispatches them through onChange on every setColors call,
 * with no comparison, so even a repeated value is dispatched.
 */
package rs.lib.mp.pixi;

import android.app.WallpaperColors;
import rs.lib.mp.event.MotionSignal;

public final class WallpaperColorsHolder {
    private WallpaperColors colors;

    /**
     * Dispatched with the new colors when they are set.
     */
    public final MotionSignal<WallpaperColors> onChange = new MotionSignal<>();

    public final WallpaperColors getColors() {
        return colors;
    }

    /**
     * The field is assigned before the dispatch, so listeners that call getColors see the new
     * value.
     */
    public final void setColors(WallpaperColors colors) {
        this.colors = colors;
        onChange.dispatch(colors);
    }
}
